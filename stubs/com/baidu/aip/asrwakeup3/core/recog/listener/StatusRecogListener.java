// Stand-in for Baidu's offline speech recogniser: the listener base class, whose callbacks do nothing.
package com.baidu.aip.asrwakeup3.core.recog.listener;

import com.baidu.aip.asrwakeup3.core.recog.RecogResult;

public class StatusRecogListener {
    public void onAsrReady() {
    }

    public void onAsrBegin() {
    }

    public void onAsrEnd() {
    }

    public void onAsrPartialResult(String[] results, RecogResult recogResult) {
    }

    public void onAsrFinalResult(String[] results, RecogResult recogResult) {
    }

    public void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, RecogResult recogResult) {
    }

    public void onAsrOnlineNluResult(String nluResult) {
    }

    public void onAsrFinish(RecogResult recogResult) {
    }

    public void onAsrLongFinish() {
    }

    public void onOfflineLoaded() {
    }

    public void onOfflineUnLoaded() {
    }

    public void onAsrExit() {
    }
}
