/*
 * Receives GATT events for a single HBleDevice and passes them on. Connection state changes go to
 * Flutter through FlutterMessageManage, and discovered services are stored in the device's
 * services map and sent one by one. Write results and notifications go to BluetoothManage with the
 * device identifier and string UUIDs. The device's gatt field is the shared state: it is set when
 * a connection comes up, and closed and cleared when it drops.
 */
package com.example.h_ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

public class HBleGattCallback extends BluetoothGattCallback {
    private FlutterMessageManage messageManage;
    private HBleDevice device;
    private BluetoothManage manage;
    private final static long MAX_CONNECT_TIME = 1000 * 10;

    HBleGattCallback(FlutterMessageManage messageManage,HBleDevice device, BluetoothManage manage) {
        this.messageManage = messageManage;
        this.device = device;
        this.manage = manage;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        messageManage.flutterPrint("连接状态回调 newState : "+newState+ "status"+status);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Storing the callback's gatt makes it the handle that later operations on this device
            // use; it stays set until a disconnect clears it.
            device.gatt = gatt;
            messageManage.sendConnectionStatus(device.identifier(), FlutterMessageManage.ConnectionStatus.STATE_CONNECTED);
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            messageManage.sendConnectionStatus(device.identifier(), FlutterMessageManage.ConnectionStatus.STATE_CONNECTING);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The disconnected status is only sent while a gatt is held, so a second disconnect
            // event, or one that arrives before any connect, closes nothing and sends nothing.
            // Nulling the field after close keeps close from running twice.
            if (device.gatt != null) {
                device.gatt.close();
                device.gatt = null;
                messageManage.sendConnectionStatus(device.identifier(), FlutterMessageManage.ConnectionStatus.STATE_DISCONNECTED);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            messageManage.sendConnectionStatus(device.identifier(), FlutterMessageManage.ConnectionStatus.STATE_DISCONNECTING);
        }
        messageManage.flutterPrint("status:"+status+"  newState:"+newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        for (BluetoothGattService service:gatt.getServices()){
            HBleDeviceService deviceService = new HBleDeviceService(service, device.identifier());
            // Services are keyed by UUID string, so a second discovery replaces entries with the
            // same UUID instead of adding duplicates.
            device.services.put(deviceService.uuid,deviceService);
            messageManage.sendServices(device.identifier(),deviceService);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        String deviceUuid = device.identifier();
        // The service UUID is taken from the characteristic itself, because this callback receives
        // no service argument.
        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicsUuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        // The success flag is true only for GATT_SUCCESS; any other status still passes the value
        // but marks the write as failed.
        manage.writeResult(deviceUuid,serviceUuid,characteristicsUuid,value,status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String deviceUuid = device.identifier();
        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicsUuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        manage.notification(deviceUuid,serviceUuid,characteristicsUuid,value);
    }
}
