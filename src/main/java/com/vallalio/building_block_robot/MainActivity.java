/*
 * Flutter host activity that keeps a foreground flag, cleared by onPause and set by onResume.
 * BluetoothManagement.start reads this flag to choose between advertising and stopping.
 * configureFlutterEngine wires the Flutter messaging objects and the shared Bluetooth and speech
 * managers to this activity.
 */
package com.vallalio.building_block_robot;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallalio.building_block_robot.bluetooth_management.BluetoothManagement;
import com.vallalio.building_block_robot.flutter_message_manage.FlutterMessageManage;
import com.vallalio.building_block_robot.flutter_message_manage.HFlutterMethodChannel;
import com.vallalio.building_block_robot.my_baidu_speech_manage.baiduSpeechManage;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    public boolean isAppOnForeground() {
        return _isAppOnForeground;
    }

    /**
     * Starts true, so start advertises even before the first onResume has run; the field is public
     * and can be read without the getter.
     */
    public boolean _isAppOnForeground = true   ;
    
    @Override    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel and message manager are set up on every engine. BluetoothManagement.one acts
        // as a once-only guard for both singletons, and BluetoothManagement follows the current
        // activity.
        HFlutterMethodChannel channel = new HFlutterMethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger());
        FlutterMessageManage  flutterMessageManage = new FlutterMessageManage(flutterEngine);
        if (BluetoothManagement.one == null) {
            // The Bluetooth manager gets this activity as its context, while the speech manager
            // gets the application context.
            BluetoothManagement.one = new BluetoothManagement(getContext(),this);
            baiduSpeechManage.one = new baiduSpeechManage(getApplicationContext());
            }
        BluetoothManagement.one.myActivity = this;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override    protected void onPause() {
        super.onPause();
        // Cleared on pause, so a start call made while the activity is hidden stops advertising
        // instead of sending.
        _isAppOnForeground = false;
    }
    @Override    protected void onResume() {
        super.onResume();
        _isAppOnForeground = true;
    }
}
