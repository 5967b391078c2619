package app.brinomex.parser;

/**
 * One parsed advertisement: the device's address and its manufacturer-specific data, which is null
 * when the record holds none of at least six bytes or is malformed.
 */
public class TemperatureData {
    private final String address;
    private final byte[] manufacturerData;

    TemperatureData(String address, byte[] manufacturerData) {
        this.address = address;
        this.manufacturerData = manufacturerData;
    }

    public boolean isValid() {
        return manufacturerData != null;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Bytes 0-1 the company identifier, byte 2 the door state in its top bit, byte 3 the battery
     * level in percent, bytes 4-5 the state counter.
     */
    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public int getBattery() {
        return manufacturerData == null ? 0 : manufacturerData[3] & 0xFF;
    }
}
