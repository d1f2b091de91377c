/*
 * Builds a radio payload, broadcasts it over BLE advertising and reports matching advertisements
 * back to Flutter. sentHexStr converts a hex string and the fixed address string to bytes, hands
 * them to RF297L.get_whitening_payload and keeps the result in willSendByte. start then advertises
 * that buffer through RF297L, but only while the activity is in the foreground. Two scan paths,
 * leScanCallback here and HScanCallback started by setScan, pick ten bytes out of matching records
 * and send them as bleBroad messages. The single instance lives in the static field one.
 */
package com.vallalio.building_block_robot.bluetooth_management;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.vallalio.building_block_robot.MainActivity;
import com.vallalio.building_block_robot.flutter_message_manage.FlutterMessageManage;

import java.util.HashMap;
import java.util.Map;

public class BluetoothManagement {
    public Context context;
    public MainActivity myActivity;
    /**
     * Null until MainActivity's first configureFlutterEngine call assigns it.
     */
    public static BluetoothManagement one;
    /**
     * Ten hex characters that hexStringToBytes turns into five address bytes on each sentHexStr
     * call.
     */
    private final String addressStr = "C1C2C3C4C5";
    private boolean needScan;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private RF297L rf297L;

    public boolean bleBroadcastState = true;
    /**
     * Starts empty, so _start advertises nothing until a sentHexStr call with an even-length
     * string has replaced it.
     */
    public byte[] willSendByte = new byte[0];

    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Without BLUETOOTH_CONNECT the callback returns before reading the device address,
            // and the record is dropped.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return;
            }
            int length = scanRecord.length;
            // Stopping 12 short of the end keeps scanRecord[i + 11] in range. For a 31-byte
            // record, i runs 0 to 19 and reads up to index 30.
            for (int i = 0; i <= length - 12; i++) {
                // A match needs 0x0b followed by 0xff, 0xf0 and 0xff. The ten bytes copied start
                // at the 0xf0, so the hex string always begins with F0FF.
                if (scanRecord[i] == 0x0b) {
                    if (scanRecord[i + 1] == (byte) 0xff && scanRecord[i + 2] == (byte) 0xf0 && scanRecord[i + 3] == (byte) 0xff) {
                        byte[] tempByte = new byte[10];
                        tempByte[0] = scanRecord[i + 2];
                        tempByte[1] = scanRecord[i + 3];
                        tempByte[2] = scanRecord[i + 4];
                        tempByte[3] = scanRecord[i + 5];
                        tempByte[4] = scanRecord[i + 6];
                        tempByte[5] = scanRecord[i + 7];
                        tempByte[6] = scanRecord[i + 8];
                        tempByte[7] = scanRecord[i + 9];
                        tempByte[8] = scanRecord[i + 10];
                        tempByte[9] = scanRecord[i + 11];
                        String str = bytesToHexString(tempByte);
                        String address = device.getAddress();

                        Map<String, Object> objectMap = new HashMap<>();
                        objectMap.put("type", "bleBroad");
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("uuid", address);
                        dataMap.put("advData", str);
                        dataMap.put("rssi", rssi);
                        objectMap.put("data", dataMap);
                        FlutterMessageManage.sendToFlutter(objectMap);

                        // Only the first matching block in a record is reported.
                        break;
                    }
                }
            }
        }
    };

    public void stop() {
        rf297L.stopAdvertising(bluetoothLeAdvertiser);
    }
    /// 应用在前台才广播
    public void start() {
        // When the activity is in the foreground, willSendByte is advertised; otherwise
        // advertising is stopped, so calling start after onPause turns the broadcast off.
        if (myActivity.isAppOnForeground()) {
            _start(willSendByte);
        } else{
            stop();
        }
    }

    /**
     * Fetches the adapter and the advertiser lazily whenever either is still null. The length
     * check means an empty or one-byte buffer, such as the initial willSendByte, is never
     * advertised.
     */
    public void _start(byte[] sendByte) {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothLeAdvertiser == null) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        // 蓝牙已开启且有待发数据时才广播
        if (bluetoothAdapter.isEnabled() && sendByte.length > 1) {
            rf297L.startAdvertising(bluetoothLeAdvertiser, sendByte);
        }
    }

    public BluetoothManagement(Context context, MainActivity myActivity) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        rf297L = new RF297L();

        this.context = context;
        this.myActivity = myActivity;

    }

    public void requestOpenBluetooth() {
        myActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void sentHexStr(String hexStr) {
        // An odd-length string is ignored and willSendByte keeps its previous bytes: "A5F" changes
        // nothing, while "A5F0" becomes the two bytes 0xA5 and 0xF0.
        if (hexStr.length() % 2 != 0) {
            return;
        }
        byte[] addressByte = hexStringToBytes(this.addressStr.getBytes());
        byte[] payloadByte = hexStringToBytes(hexStr.getBytes());

        // The result replaces willSendByte but is not advertised here; start or
        // sentHexStrAutomatic must run afterwards to send it.
        willSendByte = rf297L.get_whitening_payload((byte) 0x25, addressByte, payloadByte);
    }

    public void sentHexStrAutomatic(String hexStr) {
        // Stopping first and starting after the new bytes are stored makes the next advertisement
        // use the new payload; start still skips it while the app is in the background.
        stop();
        sentHexStr(hexStr);
        start();
    }


    public byte[] hexStringToBytes(byte[] str) {
        // Odd lengths yield null instead of a partial array; once the length is even, (length + 1)
        // / 2 equals length / 2.
        if (str.length % 2 != 0) {
            return null;
        }
        byte highDit;
        byte lowDit;
        byte valueByte;
        byte[] bytes = new byte[(str.length + 1) / 2];

        for (int t = 0; t < bytes.length; t++) {
            int pos = t * 2;
            // Each character is read as a hex digit in either case; any other character counts as
            // 0, so "G1" yields 0x01 instead of failing.
            if (str[pos] >= 'A' && str[pos] <= 'F') {
                highDit = (byte) (str[pos] - 'A' + 10);
            } else if (str[pos] >= 'a' && str[pos] <= 'f') {
                highDit = (byte) (str[pos] - 'a' + 10);
            } else if (str[pos] >= '0' && str[pos] <= '9') {
                highDit = (byte) (str[pos] - '0');
            } else {
                highDit = 0;
            }
            pos++;
            if (str[pos] >= 'A' && str[pos] <= 'F') {
                lowDit = (byte) (str[pos] - 'A' + 10);
            } else if (str[pos] >= 'a' && str[pos] <= 'f') {
                lowDit = (byte) (str[pos] - 'a' + 10);
            } else if (str[pos] >= '0' && str[pos] <= '9') {
                lowDit = (byte) (str[pos] - '0');
            } else {
                lowDit = 0;
            }

            // The high digit is shifted four bits and added to the low one: 'c','3' gives (12 <<
            // 4) + 3 = 195, stored as the byte 0xC3.
            valueByte = (byte) ((highDit << 4) + lowDit);
            bytes[t] = valueByte;
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bArray) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bArray.length * 2];
        for (int j = 0; j < bArray.length; j++) {
            // Masking with 0xFF undoes sign extension. The byte 0xA5 is -91 as a Java byte,
            // becomes 165 after the mask, and splits into indices 10 and 5, giving "A5".
            int v = bArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private boolean enabled() {
        if (bluetoothAdapter.isEnabled()) {
            return true;
        } else {
        	return false;
        }
    }

    public void sentBleStateToFlutter() {
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("type", "bleState");
        objectMap.put("data", enabled());
        FlutterMessageManage.sendToFlutter(objectMap);
    }

    public void sentBleBroadcastStateToFlutter() {
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("type", "bleBroadcastState");
        objectMap.put("data", bleBroadcastState);
        FlutterMessageManage.sendToFlutter(objectMap);
    }

    /**
     * The same callback object is passed to both startScan and stopScan, which Android needs in
     * order to match a stop to the earlier start.
     */
    private HScanCallback myScanCallback = new HScanCallback();

    public void setScan(boolean scan) {
        // The requested state is recorded even when the adapter is off; in that case no scan is
        // started or stopped.
        needScan = scan;
        if (scan) {
            if (bluetoothAdapter.isEnabled()) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                bluetoothLeScanner.startScan(myScanCallback);
            }
        } else {
            if (bluetoothAdapter.isEnabled()) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                bluetoothLeScanner.stopScan(myScanCallback);
            }
        }
    }
}
