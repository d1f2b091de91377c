/*
 * Holds one scanned LE device: its Android handle, signal strength, raw advertisement bytes, the
 * time it was seen, and its GATT connection and services once connected. toMap turns it into the
 * map sent to Flutter. When the system has no name for the device, that map takes one from the
 * advertisement's complete-local-name entry, and the manufacturer data is added as hex. Both
 * parsers walk the same length-type-data structure of the scan record. createTime is whole seconds
 * since the epoch, which getHistoryScanList compares against its time window.
 */
package com.example.h_ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class HBleDevice {
    BluetoothDevice bluetoothDevice;
    int rssi;
    byte[] bytes;
    /**
     * Seconds since the epoch, cast to int, and set again by update.
     */
    int createTime = 0;
    /**
     * Set by connectDevice. toMap reports isConnect as whether this reference is set.
     */
    BluetoothGatt gatt;
    HashMap<String, HBleDeviceService> services = new HashMap<>();
    
    HBleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.bytes = scanRecord;
        this.createTime = (int)(System.currentTimeMillis()/1000);
    }

    /**
     * Refreshes the device, rssi, scan record and time.
     */
    void update(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.bytes = scanRecord;
        this.createTime = (int)(System.currentTimeMillis()/1000);
    }

    /**
     * The address, which is also the key in BluetoothManage.allHBleDevice.
     */
    String identifier() {
        return this.bluetoothDevice.getAddress();
    }

    /**
     * Produces a JSON object containing only the type field, without any device fields.
     */
    String toJson() {
        HashMap allData = new HashMap<>();
        allData.put("type","HBleDevice");
        return new JSONObject(allData).toString();
    }

    HashMap<String,Object> toMap() {
        HashMap<String,Object> allData = new HashMap<>();
        allData.put("rssi", this.rssi);
        allData.put("identifier", this.bluetoothDevice.getAddress());
        allData.put("createTime", this.createTime);
        allData.put("isConnect", gatt!= null);
        String name = this.bluetoothDevice.getName();
        // When the system name is empty and there is no scan record, the map gets no name key at
        // all.
        if (name == null || name.length() == 0) {
            if (this.bytes != null) {
                String tempName = tryGetName(this.bytes);
                allData.put("name", tempName);
            }
        } else {
            allData.put("name", name);
        }
        String adData = tryGetAdvertisementData(this.bytes);
        allData.put("advertisementData", adData);
        if (this.bytes != null) {
            String hexBytes = this.bytesToHexString(this.bytes);
            allData.put("bytes", hexBytes);
        }

        return allData;
    }

    public String tryGetName(byte[] scanRecord) {
        String result = "";
        int position = 0;
        // Each structure is [length][type][data], and length counts the type byte. Example: 05 09
        // 41 42 43 44 has length 5, so position becomes 6, the type byte is at 1 and the name is
        // the 4 bytes "ABCD". A zero length byte advances one byte, which skips trailing padding.
        while (position < scanRecord.length) {
            // length byte is unsigned and covers the type byte plus the data
            int length = scanRecord[position] & 0xFF;
            position = position + length + 1;
            // Skips structures that run past the end, and those with no data after the type byte.
            // If several names match, the last one wins, and "" means none was found.
            if (position <= scanRecord.length && length >= 2) {
                int typePosition = position - length;
                if (scanRecord[typePosition] == ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE) { //0x09: 完整蓝牙设备名称
                    length -= 1;
                    byte[] tempName = new byte[length];
                    for (int i=0;i<length;i++) {
                        tempName[i] = scanRecord[typePosition+1+i];
                    }
                    result = new String(tempName, StandardCharsets.UTF_8);
                }
            }
        }


        return result;

    }

    public String tryGetAdvertisementData(byte[] scanRecord) {
        String result = "";
        int position = 0;
        while (position < scanRecord.length) {
            // length byte is unsigned and covers the type byte plus the data
            int length = scanRecord[position] & 0xFF;
            position = position + length + 1;
            if (position <= scanRecord.length && length >= 2) {
                // Same walk as tryGetName. The result is the hex of every byte after the type, so
                // it starts with the two company identifier bytes.
                int typePosition = position - length;
                // 0xFF: manufacturer specific data
                if (scanRecord[typePosition] == (byte) ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA) {
                    length -= 1;
                    byte[] tempData = new byte[length];
                    for (int i=0;i<length;i++) {
                        tempData[i] = scanRecord[typePosition+1+i];
                    }
                    result = bytesToHexString(tempData);
                }
            }
        }

        return result;

    }
    
    /**
     * Same uppercase conversion as in BluetoothManage. For example, {0x0A, (byte) 0xF3} gives
     * "0AF3".
     */
    public String bytesToHexString(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
