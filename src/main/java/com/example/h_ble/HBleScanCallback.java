/*
 * Turns each scan result into an HBleDevice, keeping one per hardware address in
 * manage.allHBleDevice. A known address has its stored device updated in place, an unknown one
 * gets a new device, and either way the device is sent to Flutter. Batch results and scan failures
 * are only printed.
 */
package com.example.h_ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

class HBleScanCallback extends ScanCallback {
    BluetoothManage manage;

    HBleScanCallback(BluetoothManage manage) {
        this.manage = manage;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        int rssi = result.getRssi();
        byte[] advData = result.getScanRecord().getBytes();

        if (manage.allHBleDevice.containsKey(device.getAddress())) {
            HBleDevice managerDevice = manage.allHBleDevice.get(device.getAddress());
            // update applies the new rssi and advertising data before the device is sent.
            managerDevice.update(device,rssi,advData);
            manage.messageManage.sendHBleDevice(managerDevice);
        } else {
            // A new device is sent before it is stored, so Flutter sees it before its map entry
            // exists.
            HBleDevice mDevice = new HBleDevice(device,rssi,advData);
            manage.messageManage.sendHBleDevice(mDevice);
            manage.allHBleDevice.put(device.getAddress(), mDevice);
        }
    }
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        System.out.printf("onBatchScanResults");
    }

    @Override
    public void onScanFailed(int errorCode) {
        System.out.printf( "onScanFailed");
    }
}
