// Stand-in for appcompat's list popup window, whose drop-down list field is not public.
package widget;

public class ListPopup {
    public DropDownList dropDownList;
}
