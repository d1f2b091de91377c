/*
 * Scan callback that BluetoothManagement.setScan starts and stops on the BluetoothLeScanner. Each
 * result's raw advertising bytes are searched for the same pattern as in the legacy
 * leScanCallback. The first match is sent to Flutter as a bleBroad message with the device
 * address, the ten bytes as hex text, and the rssi. Batch results and failures only go to the
 * superclass.
 */
package com.vallalio.building_block_robot.bluetooth_management;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.vallalio.building_block_robot.flutter_message_manage.FlutterMessageManage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HScanCallback extends ScanCallback {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {

        byte[] scanRecord = result.getScanRecord().getBytes();
        int length = scanRecord.length;
        // The bound keeps i + 11 inside the record. For a 62-byte record, i stops at 50 and reads
        // up to index 61.
        for (int i = 0; i <= length - 12; i++) {
            // A byte of 0x0b followed by 0xff, 0xf0 and 0xff counts as a match. Because the loop
            // steps one byte at a time, the pattern can match at any offset, including inside
            // another structure's data.
            if (scanRecord[i] == 0x0b) {
                if ((scanRecord[i + 1] == (byte) 0xff) && (scanRecord[i + 2] == (byte) 0xf0) && (scanRecord[i + 3] == (byte) 0xff)) {
                    byte[] tempByte = {
                            scanRecord[i + 2],
                            scanRecord[i + 3],
                            scanRecord[i + 4],
                            scanRecord[i + 5],
                            scanRecord[i + 6],
                            scanRecord[i + 7],
                            scanRecord[i + 8],
                            scanRecord[i + 9],
                            scanRecord[i + 10],
                            scanRecord[i + 11]
                    };
                    // The ten bytes give twenty uppercase hex characters, always starting with
                    // F0FF because the copy begins at the 0xf0 byte.
                    String str = BluetoothManagement.bytesToHexString(tempByte);
                    String address = result.getDevice().getAddress();
                    Map<String, Object> objectMap = new HashMap<>();
                    objectMap.put("type", "bleBroad");
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("uuid", address);
                    dataMap.put("advData", str);
                    dataMap.put("rssi", result.getRssi());
                    objectMap.put("data", dataMap);
                    FlutterMessageManage.sendToFlutter(objectMap);
                    // Stops at the first match, so one result produces at most one message.
                    break;
                }
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }


    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }
}
