/*
 * Creates the h_ble message manager when the plugin attaches to a Flutter engine and, on detach,
 * clears that manager's channel handler so Flutter calls no longer reach it.
 */
package com.example.h_ble;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class HBlePlugin implements FlutterPlugin {
    private FlutterMessageManage messageManage;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        messageManage = new FlutterMessageManage(flutterPluginBinding.getApplicationContext(),flutterPluginBinding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine( FlutterPluginBinding binding) {
        messageManage.channel.setMethodCallHandler(null);
    }
}
