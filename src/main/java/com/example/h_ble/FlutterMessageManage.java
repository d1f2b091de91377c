/*
 * Connects Flutter to BluetoothManage through two channels. The method channel carries Dart calls
 * in, and the basic message channel carries events out to Dart. Each Dart call is dispatched by
 * name in receive to a BluetoothManage method. Every outgoing event is a map with a "type" key,
 * built by one of the send helpers and posted to the main thread by send. Device-specific events
 * are wrapped by sendToDevice, so that the device's identifier sits beside an inner map that
 * carries its own type.
 */
package com.example.h_ble;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Constructing this class also builds the BluetoothManage it drives. The two objects hold
 * references to each other: calls go down into the manager, and events come back up through this
 * class.
 */
public class FlutterMessageManage implements BasicMessageChannel.MessageHandler<Object>, MethodChannel.MethodCallHandler {
    
    public MethodChannel channel;
    public BasicMessageChannel<Object> sendChannel;
    private BluetoothManage bleManage;
    /**
     * value() maps each state to Android's BluetoothProfile STATE_ constant of the same name (0,
     * 1, 2 and 3). It uses a switch, so reordering the enum does not change the numbers.
     */
    public enum ConnectionStatus {
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCONNECTING;

        public int value() {
            int result = BluetoothProfile.STATE_DISCONNECTED;
            switch (this)
            {

                case STATE_CONNECTING:
                    result = BluetoothProfile.STATE_CONNECTING;
                    break;
                case STATE_CONNECTED:
                    result = BluetoothProfile.STATE_CONNECTED;
                    break;
                case STATE_DISCONNECTING:
                    result = BluetoothProfile.STATE_DISCONNECTING;
                    break;
            }

            return result;
        }
    }

    /**
     * Channel names must match the Dart side exactly. The handlers are registered before the
     * manager exists, so a call that arrives first would reach a null bleManage.
     */
    FlutterMessageManage(Context context, BinaryMessenger messenger) {
        this.channel =  new MethodChannel(messenger, "com.flutter.h_ble.send.channel");
        this.sendChannel =  new BasicMessageChannel<>(messenger, "com.flutter.h_ble.receive.channel", new StandardMessageCodec());
        this.sendChannel.setMessageHandler(this);
        this.channel.setMethodCallHandler(this);
        this.bleManage = new BluetoothManage(context, this);
    }

    /**
     * Messages that Dart sends on the event channel are not handled, and no reply is sent.
     */
    @Override
    public void onMessage(@Nullable Object o, @NonNull BasicMessageChannel.Reply<Object> reply) {

    }

    /**
     * The reply is always success, echoing the arguments back, whatever the Bluetooth outcome.
     * Real results arrive later as events on sendChannel.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        this.receive(call.method, (Map<String, ? extends Object>) call.arguments);

        result.success(call.arguments);
    }

    /**
     * Names with no case are ignored. Argument keys differ by call: getCharacteristics reads the
     * service from "uuid", while the write and notification calls read "servicesUuid".
     */
    public void receive(String type, Map<String,?extends Object> data) {
        this.flutterPrint("method:" + type);
        switch (type) {
            case "getHBleState":
                this.bleManage.sendHBleState();
                break;
            case "scan":
                this.bleManage.setScan(true);
                break;
            case "stopScan":
                this.bleManage.setScan(false);
                break;
            case "getHistoryScanList":
                this.bleManage.getHistoryScanList((int)data.get("time"), (int)data.get("id"));
                break;
            case "connectDevice":
                this.bleManage.connectDevice((String)data.get("identifier"));
                break;
            case "disConnectDevice":
                this.bleManage.disConnectDevice((String)data.get("identifier"));
                break;
            case "discoverService":
                this.bleManage.discoverService((String)data.get("identifier"));
                break;
            case "getCharacteristics":
                this.bleManage.getCharacteristics((String)data.get("identifier"), (String)data.get("uuid"));
                break;

            case "writeCharacteristics":
                this.bleManage.writeCharacteristics((String)data.get("identifier"), (String)data.get("servicesUuid"), (String )data.get("characteristicsUuid"), (String) data.get("data"));
                break;
            case "characteristicsNotification":
                this.bleManage.characteristicsNotification((String)data.get("identifier"), (String)data.get("servicesUuid"), (String)data.get("characteristicsUuid"), (boolean)data.get("enable"));
                break;
        }
    }

    /**
     * Flutter channels must be used on the platform main thread. Posting to the main looper lets
     * callers on any thread, such as Bluetooth callback threads, send events. A new Handler is
     * made for each message.
     */
    void send(HashMap<String,Object> allData) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendChannel.send(allData);
            }
        });
    }

    /**
     * Sends log text to Dart under type "print", used for tracing native steps.
     */
    void flutterPrint(String message) {
        HashMap<String,Object> allData = new HashMap<>();
        allData.put("type", "print");
        allData.put("data", message);
        this.send(allData);
    }

    void sendHBleDevice(HBleDevice device) {
        HashMap<String,Object> allData = new HashMap<>();
        allData.put("type", "HBleDevice");
        allData.put("data", device.toMap());
        this.send(allData);
    }

    /**
     * The id is the one Flutter passed to getHistoryScanList, echoed back so the reply can be
     * matched to the request.
     */
    void sendHBleDeviceList(ArrayList<HashMap<String, Object>> list, int id) {
        HashMap<String,Object> allData = new HashMap<>();
        allData.put("type", "HBleDeviceList");
        allData.put("id", id);
        allData.put("data", list);
        this.send(allData);
    }

    /**
     * Wraps a device event. For example, a connected status is sent as {type: sendToDevice,
     * identifier: address, data: {type: connectionStatus, status: 2}}.
     */
    void sendToDevice(String identifier, Object data) {
        HashMap<String,Object> allData = new HashMap<>();
        allData.put("type", "sendToDevice");
        allData.put("identifier", identifier);
        allData.put("data", data);
        this.send(allData);
    }

    /**
     * status.value() sends Android's numeric profile state rather than the enum name.
     */
    void sendConnectionStatus(String identifier, ConnectionStatus status) {
        HashMap data = new HashMap<>();
        data.put("type", "connectionStatus");
        data.put("status", status.value());
        this.sendToDevice(identifier, data);
    }

    void sendServices(String identifier, HBleDeviceService service) {
        HashMap data = new HashMap<>();
        data.put("type", "sendServices");
        data.put("data", service.toMap());
        this.sendToDevice(identifier, data);
    }

    void sendCharacteristics(String identifier, HBleDeviceServiceCharacteristics characteristics) {
        HashMap data = new HashMap<>();
        data.put("type", "sendCharacteristics");
        data.put("data", characteristics.toMap());
        this.sendToDevice(identifier, data);
    }

    /**
     * bytes is already hex text, and the map uses the key "serviceUuid" while the method parameter
     * is servicesUuid.
     */
    void notification(String identifier, String servicesUuid, String characteristicsUuid, String bytes) {
        HashMap data = new HashMap<>();
        data.put("type", "notification");
        HashMap contentData = new HashMap<>();
        contentData.put("serviceUuid", servicesUuid);
        contentData.put("characteristicsUuid", characteristicsUuid);
        contentData.put("bytes", bytes);
        data.put("data", contentData);
        this.sendToDevice(identifier, data);
    }

    void writeResult(String identifier, String servicesUuid, String characteristicsUuid, String bytes, boolean result) {
        HashMap data = new HashMap<>();
        data.put("type", "writeResult");
        HashMap contentData = new HashMap<>();
        contentData.put("serviceUuid", servicesUuid);
        contentData.put("characteristicsUuid", characteristicsUuid);
        contentData.put("bytes", bytes);
        contentData.put("success", result);
        data.put("data", contentData);
        this.sendToDevice(identifier, data);
    }

    /**
     * The state number is nested under data.state, not placed at the top level like the other
     * fields.
     */
    void sendHBleState(int state) {
        HashMap<String,Object> allData = new HashMap<>();
        allData.put("type", "hBleState");
        HashMap data = new HashMap<>();
        data.put("state", state);
        allData.put("data", data);
        this.send(allData);
    }
}
