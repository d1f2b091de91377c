/*
 * Wraps one GATT characteristic with the UUID of its service and the owning device's identifier.
 * It caches the characteristic's UUID as a string at construction, so toMap can report all three
 * values as strings without reading the characteristic again.
 */
package com.example.h_ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;

public class HBleDeviceServiceCharacteristics {
    BluetoothGattCharacteristic characteristic;
    String characteristicsUuid;
    String serviceUuid;
    String identifier;

    HBleDeviceServiceCharacteristics(BluetoothGattCharacteristic characteristic,String serviceUuid,String identifier) {
        this.characteristic = characteristic;
        this.serviceUuid = serviceUuid;
        this.identifier = identifier;
        this.characteristicsUuid = characteristic.getUuid().toString();
    }

    HashMap<String,Object> toMap(){
        HashMap<String,Object> map = new HashMap<>();
        map.put("servicesUuid", serviceUuid);
        map.put("characteristicsUuid",characteristicsUuid);
        map.put("identifier", identifier);
        return map;
    }
}
