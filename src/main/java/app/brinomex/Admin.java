package app.brinomex;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver that lets AlertActivity lock the screen.
 */
public class Admin extends DeviceAdminReceiver {
}
