package com.example.h_ble;

import android.bluetooth.BluetoothGattService;

import java.util.HashMap;

/**
 * Pairs a GATT service with its device identifier so it can be turned into a map. characteristics
 * caches the service's characteristics by UUID once getCharacteristics has sent them.
 */
public class HBleDeviceService {
    BluetoothGattService service;
    String uuid;
    String identifier;
    HashMap<String, HBleDeviceServiceCharacteristics> characteristics = new HashMap<>();

    HBleDeviceService(BluetoothGattService service, String identifier) {
        this.service = service;
        this.identifier = identifier;
        this.uuid = service.getUuid().toString();
    }

    /**
     * Flutter sends "uuid" and "identifier" back to getCharacteristics.
     */
    HashMap<String,Object> toMap(){
        HashMap<String,Object> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("identifier", identifier);
        return map;
    }
}
