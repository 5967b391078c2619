package app.ui;

/**
 * One device as the list sees it: an address that identifies it, a user-given name, the last
 * battery level and RSSI, and the raw manufacturer bytes. The two decoders read fixed offsets of
 * those bytes. Two items are equal when their non-null addresses are equal. An item restored from
 * preferences has no bytes until its first scan.
 */
public class BleDeviceItem {
    private String deviceAddress;
    private String name;
    private double batteryLevel;
    private double RSSI;
    private byte[] specificdata;

    public void setSpecificdata(byte[] specificdata) {
        this.specificdata = specificdata;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public double getRSSI() {
        return RSSI;
    }

    public void setRSSI(double RSSI) {
        this.RSSI = RSSI;
    }

    // Bytes 4 and 5 of the manufacturer data hold a big-endian state counter
    public int getStateCounter() {
        // An item without scan data reports 0.
        if (specificdata == null) {
            return 0;
        }

        // The bytes are masked so a high byte is not sign-extended; for example 0x01 and 0x2C give
        // 300.
        int ret = specificdata[4] & 0xFF;

        ret <<= 8;
        ret |= specificdata[5] & 0xFF;

        return ret;
    }

    // The top bit of byte 2 of the manufacturer data is the toggle state
    public boolean isToggleState() {
        if (specificdata == null) {
            return false;
        }

        // Both sides are promoted to int as -128, so byte 0x85 gives true and 0x05 gives false.
        return (specificdata[2] & (byte) 0x80) == (byte) 0x80;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BleDeviceItem)) {
            return false;
        }

        // An item with no address equals nothing, not even itself.
        if (deviceAddress == null) {
            return false;
        }

        if (deviceAddress.equals(((BleDeviceItem) obj).deviceAddress)) {

            return true;
        }
        return false;
    }
}
