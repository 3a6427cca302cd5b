// Stand-in for appcompat's package-private drop-down list of a list popup.
package widget;

import android.content.Context;
import android.widget.ListView;

public class DropDownList extends ListView {
    public boolean listSelectionHidden;

    public DropDownList(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
    }
}
