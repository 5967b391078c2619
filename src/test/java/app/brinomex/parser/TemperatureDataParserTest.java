package app.brinomex.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemperatureDataParserTest {
    private final BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
            .getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");

    @Test
    public void keepsTheManufacturerDataWholeAfterOtherStructuresAndPadding() {
        TemperatureData data = TemperatureDataParser.parse(device, new byte[] {2, 1, 6, 7, (byte) 0xFF, 0x59, 0, (byte) 0x80, (byte) 200, 1, 0x2C, 0, 0, 0});

        assertTrue(data.isValid());
        assertEquals("AA:BB:CC:DD:EE:01", data.getAddress());
        assertArrayEquals(new byte[] {0x59, 0, (byte) 0x80, (byte) 200, 1, 0x2C}, data.getManufacturerData());
        assertEquals(200, data.getBattery());
    }

    @Test
    public void recordsWithoutSixBytesOfManufacturerDataOrRunningPastTheirEndAreInvalid() {
        byte[][] records = {
                {},
                {2, 1, 6},
                {6, (byte) 0xFF, 0x59, 0, 0, 50, 0},
                {7, (byte) 0xFF, 0x59, 0, 0, 50, 0},
                {7, (byte) 0xFF, 0x59, 0, 0, 50, 0, 1, 5, 9, 65},
        };
        for (byte[] record : records) {
            TemperatureData data = TemperatureDataParser.parse(device, record);
            assertFalse(record.length + " bytes", data.isValid());
            assertNull(data.getManufacturerData());
            assertEquals(0, data.getBattery());
        }
    }
}
