/*
 * Receives Flutter method calls on the channel named com.flutter.send.channel. It passes each
 * call's method name and argument map to a new FlutterMessageReceive, then replies with the same
 * arguments as the success result. toMap is a separate reflection helper that turns an object's
 * own non-null fields into a map of names to strings.
 */
package com.vallalio.building_block_robot.flutter_message_manage;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class HFlutterMethodChannel implements MethodChannel.MethodCallHandler {
    /**
     * Static, so each new instance replaces the channel held by earlier ones.
     */
    private static MethodChannel receiveChannel;
    private FlutterMessageReceive flutterMessageReceive;

    public HFlutterMethodChannel(BinaryMessenger messenger) {
        receiveChannel = new MethodChannel(messenger, "com.flutter.send.channel");
        receiveChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        flutterMessageReceive = new FlutterMessageReceive();
        // Arguments that are not a Map throw ClassCastException here, before any reply is sent.
        flutterMessageReceive.receive(call.method, (Map<String, Object>) call.arguments);


        result.success(call.arguments);
    }


    /**
     * Maps each declared field to its value's toString(), skipping inherited fields and fields
     * that hold null.
     */
    public Map<String, Object> toMap(Object object) {
        Map<String, Object> map = new HashMap<String, Object>();
        Field[] declaredFields = object.getClass().getDeclaredFields();
        try {
            for (int i = 0; i < declaredFields.length; i++) {
                String name = declaredFields[i].getName();
                Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(object) != null) {
                    map.put(name, field.get(object).toString());
                }
            }
        } catch (Exception e) {
        }
        return map;
    }
}
