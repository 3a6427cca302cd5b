package printing;

/** Opens the receipt-printer settings screen; the page asks for it through the bridge. */
public interface PrinterSettingsOpener {
    void openPrinterSettings();
}
