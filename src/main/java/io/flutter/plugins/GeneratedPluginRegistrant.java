/*
 * Adds an HBlePlugin to the given engine's plugins; it is the only plugin registered here.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plugins on its engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    // A failing add is logged rather than thrown, so engine setup goes on without the plugin.
    try {
      flutterEngine.getPlugins().add(new com.example.h_ble.HBlePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin h_ble, com.example.h_ble.HBlePlugin", e);
    }
  }
}
