package app.brinomex.parser;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

/**
 * Walks the AD structures of a scan record (a length byte, then a type byte and its data) and keeps
 * the manufacturer-specific data. Never returns null.
 */
public class TemperatureDataParser {
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int MIN_DATA_LENGTH = 6;

    public static TemperatureData parse(BluetoothDevice device, byte[] scanRecord) {
        byte[] manufacturerData = null;
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0) {
                // zero padding ends the record
                break;
            }
            if (i + length >= scanRecord.length) {
                // a structure running past the end makes the whole record invalid
                manufacturerData = null;
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == TYPE_MANUFACTURER_DATA) {
                manufacturerData = Arrays.copyOfRange(scanRecord, i + 2, i + length + 1);
            }
            i += length + 1;
        }
        if (manufacturerData != null && manufacturerData.length < MIN_DATA_LENGTH) {
            manufacturerData = null;
        }
        return new TemperatureData(device.getAddress(), manufacturerData);
    }
}
