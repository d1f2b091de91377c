/*
 * Bridges Flutter requests to the Android Bluetooth LE stack, and reports results back through
 * FlutterMessageManage. Devices seen in advertisements are kept in allHBleDevice, keyed by their
 * address, and every later request looks a device up there by that identifier. A device's GATT
 * work needs calls in this order: connectDevice sets device.gatt, discoverService uses it, and
 * getCharacteristics fills the per-service characteristic cache. writeCharacteristics and
 * characteristicsNotification only act on characteristics already in that cache. Outgoing byte
 * values are sent to Flutter as uppercase hex text, and incoming hex text is turned back into
 * bytes.
 */
package com.example.h_ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothManage {
    private BluetoothAdapter bluetoothAdapter;
    public Context context;
    public FlutterMessageManage messageManage;
    /**
     * Records the last value passed to setScan, even when the adapter is off and no scan starts or
     * stops.
     */
    private boolean needScan = false;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Keyed by the device address, the same string Flutter passes back as identifier. A request
     * with an unknown identifier is silently ignored by every lookup method here.
     */
    public HashMap<String, HBleDevice> allHBleDevice = new HashMap<>() ;
    /**
     * Standard Bluetooth client characteristic configuration descriptor (0x2902), which a
     * peripheral reads to decide whether to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Both the adapter and the advertiser come from the default adapter at construction. The scan
     * callback is created once here so that setScan(false) can pass stopScan the same object that
     * startScan was given.
     */
    public BluetoothManage(Context context, FlutterMessageManage message) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.bluetoothLeAdvertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
        this.context = context;
        this.messageManage = message;
        this.scanCallback = new HBleScanCallback(this);
    }

    /**
     * Reports 5 when the adapter is on and both BLUETOOTH and BLUETOOTH_ADMIN are granted, 3 when
     * it is on but either permission is missing, and 4 when the adapter is off.
     */
    public void sendHBleState() {
        if (this.bluetoothAdapter.isEnabled()) {
            int permissionResult = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH);
            int permissionResultAdmin = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_ADMIN);
            
            if (permissionResult == PackageManager.PERMISSION_GRANTED &&
                permissionResultAdmin == PackageManager.PERMISSION_GRANTED){
                    this.messageManage.sendHBleState(5);
            } else {
                this.messageManage.sendHBleState(3);
            }
        } else {
            this.messageManage.sendHBleState(4);
        }
    }

    /**
     * The scanner is fetched from the adapter on each call. Both branches are skipped while the
     * adapter is disabled.
     */
    public void setScan(boolean isScan) {
        this.messageManage.flutterPrint("蓝牙扫描");
        this.needScan = isScan;
        if (isScan){
            if (this.bluetoothAdapter.isEnabled()) {
                // A null filter list means every advertisement in range is delivered. Low-latency
                // mode scans most often, at the cost of battery.
                ScanSettings.Builder scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                this.bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings.build(), this.scanCallback);
            }
        } else {
            if (this.bluetoothAdapter.isEnabled()) {
                this.bluetoothAdapter.getBluetoothLeScanner().stopScan(this.scanCallback);
            }
        }
    }

    /**
     * time is a window in seconds, measured back from now. Example: now = 1000 and time = 30 keep
     * devices whose createTime is 971 to 1000, because the test is strict. The id is echoed back
     * so Flutter can match the reply to its request.
     */
    public void getHistoryScanList(int time, int id) {
        ArrayList<HashMap<String, Object>> allList = new ArrayList<>();
        int now = (int)(System.currentTimeMillis()/1000);
        Set<String> keyList = this.allHBleDevice.keySet();
        for (String identifier:keyList) {
            HBleDevice device = this.allHBleDevice.get(identifier);
            if (device.createTime > now - time) {
                allList.add(device.toMap());
            }
        }
        this.messageManage.sendHBleDeviceList(allList, id);
    }

    /**
     * The debug prints go to Flutter's print channel and mark whether the identifier was found.
     */
    public void connectDevice(String identifier) {
        this.messageManage.flutterPrint("准备连接1");
        if (this.allHBleDevice.containsKey(identifier)) {
            this.messageManage.flutterPrint("准备连接2");
            _connectDevice(this.allHBleDevice.get(identifier));
        }
    }

    public void disConnectDevice(String identifier) {
        if (this.allHBleDevice.containsKey(identifier)) {
            _disConnectDevice(this.allHBleDevice.get(identifier));
        }
    }

    /**
     * device.gatt is only set by connectDevice, so this expects an earlier connect. The result
     * arrives later through the GATT callback, not here.
     */
    public void discoverService(String identifier) {
        if (this.allHBleDevice.containsKey(identifier)) {
            HBleDevice device = this.allHBleDevice.get(identifier);
            device.gatt.discoverServices();
        }
    }

    /**
     * servicesUuid must already be in device.services, which the discovery result fills. Each
     * characteristic is both sent to Flutter and cached under its UUID.
     */
    public void getCharacteristics(String identifier, String servicesUuid) {
        if (this.allHBleDevice.containsKey(identifier)) {
            HBleDevice device = this.allHBleDevice.get(identifier);
            if (device.services.containsKey(servicesUuid)) {
                HBleDeviceService service = device.services.get(servicesUuid);
                List<BluetoothGattCharacteristic> list = service.service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : list) {
                    HBleDeviceServiceCharacteristics characteristics = new HBleDeviceServiceCharacteristics(characteristic, servicesUuid, identifier);
                    this.messageManage.sendCharacteristics(identifier, characteristics);
                    // Caching here is what lets writeCharacteristics and
                    // characteristicsNotification find the characteristic. A repeated call
                    // replaces entries that have the same UUID.
                    service.characteristics.put(characteristics.characteristicsUuid, characteristics);
                }
            }
        }
    }

    /**
     * data is hex text, for example "0aF3" for the two bytes 0x0A and 0xF3. The outcome of the
     * write is reported later through writeResult, not by this method.
     */
    public void writeCharacteristics(String identifier, String servicesUuid, String characteristicsUuid, String data) {
        if (this.allHBleDevice.containsKey(identifier)) {
            HBleDevice device = this.allHBleDevice.get(identifier);
            if (device.services.containsKey(servicesUuid)) {
                HBleDeviceService service = device.services.get(servicesUuid);
                if (service.characteristics.containsKey(characteristicsUuid)) {
                    HBleDeviceServiceCharacteristics characteristics = service.characteristics.get(characteristicsUuid);
                    // The hex digits are ASCII, so getBytes yields one byte per digit for
                    // _hexStringToBytes to pair up.
                    byte[] d = _hexStringToBytes(data.getBytes());
                    boolean localValue = characteristics.characteristic.setValue(d);
                    // The returned boolean only says whether the request was queued. It is
                    // printed, joined after the setValue result.
                    boolean result = device.gatt.writeCharacteristic(characteristics.characteristic);
                    this.messageManage.flutterPrint("安卓： 写特征" + localValue + result);
                }
            }
        }
    }

    /**
     * Converts the written bytes to hex before forwarding them, so Flutter sees the same text form
     * it sent.
     */
    public void writeResult(String identifier, String servicesUuid, String characteristicsUuid, byte[] value, boolean result) {
        this.messageManage.writeResult(identifier, servicesUuid, characteristicsUuid, bytesToHexString(value), result);
    }

    public void characteristicsNotification(String identifier, String servicesUuid, String characteristicsUuid, boolean enable) {
        if (this.allHBleDevice.containsKey(identifier)) {
            HBleDevice device = this.allHBleDevice.get(identifier);
            if (device.services.containsKey(servicesUuid)) {
                HBleDeviceService service = device.services.get(servicesUuid);
                if (service.characteristics.containsKey(characteristicsUuid)) {
                    HBleDeviceServiceCharacteristics characteristics = service.characteristics.get(characteristicsUuid);
                    // This only turns on local delivery of changes. The descriptor write below
                    // tells the peripheral itself. Only the client characteristic configuration
                    // descriptor receives the enable or disable value, since the stack refuses a
                    // second write while the first is pending.
                    device.gatt.setCharacteristicNotification(characteristics.characteristic, enable);
                    List<BluetoothGattDescriptor> descriptors = characteristics.characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor:descriptors) {
                        if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            device.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }

        }
    }

    /**
     * Changed values from the peripheral are forwarded as uppercase hex, for example {0x01, 0xFF}
     * becomes "01FF".
     */
    public void notification(String identifier, String servicesUuid, String characteristicsUuid, byte[] value) {
        this.messageManage.notification(identifier, servicesUuid, characteristicsUuid, bytesToHexString(value));
    }

    /**
     * Pairs digits high nibble first. Each character outside 0-9, a-f and A-F counts as 0.
     * Example: "0aF3" gives 0x0A and 0xF3. Odd-length input returns null.
     */
    private byte[] _hexStringToBytes(byte[] d) {
        if (d.length % 2 != 0) {
            return null;
        }
        // With the length already checked to be even, (length + 1) / 2 equals length / 2, so four
        // digits give two bytes.
        byte[] tempD = new byte[(d.length + 1)/2];
        for (int i = 0; i < tempD.length; i++) {
            int a = 0; int b = 0;
            if (d[i*2] >= '0' && d[i*2] <= '9') {
                a =  d[i*2] - '0';
            } else if (d[i*2] >= 'a' && d[i*2] <= 'f') {
                a = d[i*2] - 'a' + 10;
            } else if (d[i*2] >= 'A' && d[i*2] <= 'F') {
                a = d[i*2] - 'A' + 10;
            }
            if (d[i*2 + 1] >= '0' && d[i*2 + 1] <= '9') {
                b = d[i*2 + 1] - '0';
            } else if (d[i*2 + 1] >= 'a' && d[i*2 + 1] <= 'f') {
                b =  d[i*2 + 1] - 'a' + 10;
            } else if (d[i*2 + 1] >= 'A' && d[i*2 + 1] <= 'F') {
                b =  d[i*2 + 1] - 'A' + 10;
            }

            tempD[i] = (byte) ((a << 4) + b);
        }
        return tempD;
    }

    /**
     * Each byte becomes two uppercase digits, so the result is always twice the input length.
     */
    public String bytesToHexString(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask stops sign extension: byte -13 becomes 243 (0xF3), not a negative index
            // into hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    private HBleScanCallback scanCallback;
    /**
     * Wraps each sighting in a new HBleDevice, pushes it to Flutter and stores it under its
     * address. A repeat sighting replaces the earlier entry with a fresh object and a new
     * createTime.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Sightings are dropped without BLUETOOTH_CONNECT, which the address and name calls
            // that follow rely on.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            HBleDevice hBleDevice = new HBleDevice(bluetoothDevice, rssi, scanRecord);
            messageManage.sendHBleDevice(hBleDevice);
            allHBleDevice.put(hBleDevice.bluetoothDevice.getAddress(), hBleDevice);
        }
    };

    /**
     * autoConnect is false, so the stack attempts a direct connection instead of waiting for the
     * device to appear. The LE transport keeps it off classic Bluetooth.
     */
    private void _connectDevice(HBleDevice device) {
        // A client still held from an earlier connect is released before another is opened.
        if (device.gatt != null) {
            device.gatt.close();
        }
        // The callback gets this manager and the device, so GATT events can be routed back to the
        // right entry and to Flutter.
        device.gatt =device.bluetoothDevice.connectGatt(this.context, false, new HBleGattCallback(this.messageManage, device, this), BluetoothDevice.TRANSPORT_LE);
        boolean result = device.gatt.connect();
        this.messageManage.flutterPrint("准备连接: " + result);
    }

    /**
     * Only disconnect is called, so device.gatt stays set. _connectDevice closes it before the
     * next connect.
     */
    private void _disConnectDevice(HBleDevice device) {
        this.messageManage.flutterPrint("断开连接");
        if (device.gatt != null) {
            this.messageManage.flutterPrint("断开连接2");
            device.gatt.disconnect();
        }
    }
}
