/*
 * Holds one Flutter channel in a static field set by the constructor, so send and sendToFlutter
 * can forward objects from anywhere. Calling either before any instance exists dereferences a null
 * sentChannel.
 */
package com.vallalio.building_block_robot.flutter_message_manage;

import com.vallalio.building_block_robot.HBasicMessageChannel;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterMessageManage {
    public static HBasicMessageChannel sentChannel;

    public FlutterMessageManage(FlutterEngine flutterEngine) {
        sentChannel = new HBasicMessageChannel(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    public static void send(Object jsonObject) {
        sentChannel.send(jsonObject);
    }

    public static void sendToFlutter(Object jsonObject) {
        send(jsonObject);
    }
}
