/*
 * Receives one parsed advertisement from the device list, with its signal strength.
 */
package app.ui;

import app.brinomex.parser.TemperatureData;

public interface IScanListener {
    void onScan(TemperatureData temperatureData, int rssi);
}
