/*
 * Tells the device list that a rename is done, so it redraws and saves.
 */
package app.ui;

public interface IRenameDialogListener {
    void onSuccess();
}
