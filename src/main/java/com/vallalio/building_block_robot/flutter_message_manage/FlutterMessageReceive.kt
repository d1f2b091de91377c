/*
 * Routes method calls from Flutter by name to native handlers. Each handler reads a "type" entry
 * from the argument map and then drives the Bluetooth or speech singletons, or answers with the
 * device language. Unknown method names and types are silently ignored. The speech branches
 * initialize the speech manager on demand, so it is always initialized before start runs.
 */
package com.vallalio.building_block_robot.flutter_message_manage

import com.vallalio.building_block_robot.bluetooth_management.BluetoothManagement
import com.vallalio.building_block_robot.my_baidu_speech_manage.baiduSpeechManage
import java.util.Locale

class FlutterMessageReceive {

    /**
     * Both arguments may be null; a null method matches no branch and does nothing.
     */
    fun receive(callMethod: String?, callArguments: Map<String, Any>?) {
        when (callMethod) {

            //蓝牙广播
            "bluetooth_broadcast" -> {
                receiveBluetoothBroadcast(callArguments)
            }

            //百度语音
            "speech" -> {
                baiDuSpeech(callArguments)
            }

            //系统语言
            "language" -> {
                language(callArguments)
            }
        }
    }

    private fun receiveBluetoothBroadcast(callArguments: Map<String, Any>?) {
        // The type is matched by equality against string literals, so a missing map or missing key
        // gives null and falls through to the empty else.
        val type = callArguments?.get("type")

        when (type) {

            "offScan" -> {
                BluetoothManagement.one.setScan(false)
            }

            "onScan" -> {
                BluetoothManagement.one.setScan(true)
            }

            "start" -> {
                BluetoothManagement.one.start()
            }

            "stop" -> {
                BluetoothManagement.one.stop()
            }

            "sentHexStr" -> {
                // A data entry that is not a String throws ClassCastException; a missing entry
                // passes null.
                BluetoothManagement.one.sentHexStr(callArguments?.get("data") as String?)
            }

            "getBleState" -> {
                BluetoothManagement.one.sentBleStateToFlutter()
            }

            "getBleBroadcastState" -> {
                BluetoothManagement.one.sentBleBroadcastStateToFlutter()
            }

            else -> {

            }

        }
    }

    private fun baiDuSpeech(callArguments: Map<String, Any>?) {
        when (callArguments?.get("type")) {
            "speech_start" -> {
                // isChinese is true only when data is a map whose isC entry is Boolean true; absent
                // data gives false, non-map data throws.
                val isChinese = (callArguments?.get("data") as Map<*, *>?)?.get("isC") == true
                //如果没有初始化就start

                if (!baiduSpeechManage.one.haveInit) {
                    // Initializing here lets Flutter send speech_start without first sending
                    // speech_tryInit.
                    baiduSpeechManage.one.toInit()
                }
                baiduSpeechManage.one.start(isChinese)


            }
            "speech_end" -> {
                //停止语音识别
                baiduSpeechManage.one.stop()

            }
            "speech_tryInit" -> {
                //如果没有初始化就初始化
                if (!baiduSpeechManage.one.haveInit) {
                    baiduSpeechManage.one.toInit()
                }

            }
        }
    }

    private fun language(callArguments: Map<String, Any>?) {
        var type = callArguments?.get("type")
        if (type == "get") {
            // Only the language code is sent, for example "zh" for a Chinese locale, with no
            // country part.
            var language = Locale.getDefault().getLanguage();

            var map = HashMap<String, Any>();
            map["type"] = "LocalLanguage"
            map["data"] = language

            // The answer goes back through FlutterMessageManage as a map, with type LocalLanguage
            // and the code under data, instead of as a return value.
            FlutterMessageManage.sendToFlutter(map);

        }
    }

}
