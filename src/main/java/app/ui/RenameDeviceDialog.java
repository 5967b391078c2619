/*
 * A dialog fragment edits the name of one BleDeviceItem. The caller sets the item and the listener
 * before showing it, and the view pre-fills the text field from the item. Rename writes the text
 * back to the item and calls the listener's onSuccess. Both buttons then clear the references and
 * dismiss the dialog.
 */
package app.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.brinomex.R;

public class RenameDeviceDialog extends DialogFragment {
    /**
     * Both fields stay null until the caller sets them. After either button is pressed they are
     * null again.
     */
    private BleDeviceItem bleDeviceItem = null;
    private IRenameDialogListener listener = null;
    private EditText edt_device_name;

    public void setBleDeviceItem(BleDeviceItem bleDeviceItem) {
        this.bleDeviceItem = bleDeviceItem;
    }

    public void setListener(IRenameDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle("Change device name");
        View dialogView = inflater.inflate(R.layout.fragment_rename_device, container, false);

        Button btn_cancel = dialogView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new BtnCancelClickListener());

        Button btn_rename = dialogView.findViewById(R.id.btn_rename);
        btn_rename.setOnClickListener(new BtnRenameClickListener());

        edt_device_name = dialogView.findViewById(R.id.edt_device_name);
        // A dialog the system recreates has no item; its buttons then only close it.
        if (bleDeviceItem != null) {
            edt_device_name.setText(bleDeviceItem.getName());
        }

        return dialogView;
    }

    private class BtnRenameClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The listener is called without a null check, so it must be set whenever an item is
            // set.
            if (bleDeviceItem != null) {
                bleDeviceItem.setName(edt_device_name.getText().toString());
                listener.onSuccess();
            }
            // Clearing the references means the dialog can no longer rename or notify after it
            // closes, and it holds no reference to the item or the listener.
            listener = null;
            bleDeviceItem = null;
            dismiss();
        }
    }

    private class BtnCancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            listener = null;
            bleDeviceItem = null;
            dismiss();
        }
    }
}
