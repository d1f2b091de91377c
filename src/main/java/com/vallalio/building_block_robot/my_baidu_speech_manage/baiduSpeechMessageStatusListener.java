/*
 * Receives recognizer status events from the speech library, and most overrides only call the
 * superclass. onAsrFinalResult forwards the final candidate strings to Flutter as a map with type
 * speech_list_data and the joined array as data. onAsrFinishError only prints the error codes and
 * description, so Flutter receives nothing when recognition fails.
 */
package com.vallalio.building_block_robot.my_baidu_speech_manage;

import com.baidu.aip.asrwakeup3.core.recog.RecogResult;
import com.baidu.aip.asrwakeup3.core.recog.listener.StatusRecogListener;
import com.vallalio.building_block_robot.flutter_message_manage.FlutterMessageManage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class baiduSpeechMessageStatusListener extends StatusRecogListener {
    public baiduSpeechMessageStatusListener() {

    }

    @Override
    public void onAsrReady() {
        super.onAsrReady();
    }

    @Override
    public void onAsrBegin() {
        super.onAsrBegin();
    }

    @Override
    public void onAsrEnd() {
        super.onAsrEnd();
    }

    @Override
    public void onAsrPartialResult(String[] results, RecogResult recogResult) {
        super.onAsrPartialResult(results, recogResult);
    }

    @Override
    public void onAsrFinalResult(String[] results, RecogResult recogResult) {
        super.onAsrFinalResult(results, recogResult);
        Map map = new HashMap();
        map.put("type", "speech_list_data");
        // Arrays.toString joins the strings, so {"go", "stop"} becomes "[go, stop]" and a null
        // array becomes "null".
        map.put("data", Arrays.toString(results));
        // Goes through FlutterMessageManage's static channel, so a FlutterMessageManage must have
        // been constructed before any final result arrives.
        FlutterMessageManage.sendToFlutter(map);
        System.out.printf("myRecognizer:结果:" + map + "\n");
    }

    @Override
    public void onAsrFinishError(int errorCode, int subErrorCode, String
            descMessage, RecogResult recogResult) {
        super.onAsrFinishError(errorCode, subErrorCode, descMessage, recogResult);
        // 识别过程中的错误，例如网络错误与本地事务错误。
        String message = "【asr.finish事件】识别错误, 错误码：" + errorCode + " ," + subErrorCode +
                " ， " + descMessage + " ， " + recogResult;
        System.out.printf("myRecognizer:识别错误:" + message + "\n");
    }

    @Override
    public void onAsrOnlineNluResult(final String nluResult) {
        super.onAsrOnlineNluResult(nluResult);
        nluResult.isEmpty();
    }

    @Override
    public void onAsrFinish(RecogResult recogResult) {
        super.onAsrFinish(recogResult);
    }

    @Override
    public void onAsrLongFinish() {
        super.onAsrLongFinish();
    }

    @Override
    public void onOfflineLoaded() {
        super.onOfflineLoaded();
    }

    @Override
    public void onOfflineUnLoaded() {
        super.onOfflineUnLoaded();
    }

    @Override
    public void onAsrExit() {
        super.onAsrExit();
    }

}
