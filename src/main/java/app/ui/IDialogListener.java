/*
 * Callbacks from the add dialog: it was cancelled, or it has a named device to add.
 */
package app.ui;

public interface IDialogListener {
    public void onDismiss();

    public void onAddDevice(BleDeviceItem bleDeviceItem);
}
