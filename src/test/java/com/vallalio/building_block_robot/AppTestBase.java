package com.vallalio.building_block_robot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.vallalio.building_block_robot.bluetooth_management.BluetoothManagement;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Starts MainActivity under Robolectric, as the app starts, and plays the Dart side through the
 * Flutter stand-in's messenger.
 */
public abstract class AppTestBase {
    public static final String APP_SEND = "com.flutter.send.channel";
    public static final String APP_RECEIVE = "com.flutter.receive.channel";
    public static final String BLE_SEND = "com.flutter.h_ble.send.channel";
    public static final String BLE_RECEIVE = "com.flutter.h_ble.receive.channel";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BinaryMessenger dart;

    @Before
    public void startApp() {
        // MainActivity's once-only guard is static, so each test starts the app afresh.
        BluetoothManagement.one = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method from Dart with the arguments given as key, value, key, value... */
    protected Object call(String channel, String method, Object... keyValues) {
        return dart.invokeMethod(channel, method, map(keyValues));
    }

    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    protected static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** The events of one type that reached Dart on a channel, after the main looper has run. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> events(String channel, String type) {
        shadowOf(getMainLooper()).idle();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object message : dart.messages(channel)) {
            Map<String, Object> event = (Map<String, Object>) message;
            if (type.equals(event.get("type"))) {
                found.add(event);
            }
        }
        return found;
    }
}
