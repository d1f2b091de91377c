// Stand-in for Baidu's offline speech recogniser, which needs a microphone and Baidu's offline models.
// hear() plays what the user says; the engine's grammar file is not read.
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.recog.listener.StatusRecogListener;

import java.util.Map;

public class MyRecognizer {
    private final StatusRecogListener listener;
    private Map<String, Object> startParams;
    private boolean listening;

    public MyRecognizer(Context context, StatusRecogListener listener) {
        this.listener = listener;
    }

    public void loadOfflineEngine(Map<String, Object> params) {
        listener.onOfflineLoaded();
    }

    public void start(Map<String, Object> params) {
        startParams = params;
        listening = true;
        listener.onAsrReady();
    }

    public void stop() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    /** The params of the last start. */
    public Map<String, Object> getStartParams() {
        return startParams;
    }

    /** Plays words said by the user: while listening they come as the final result, else nothing comes. */
    public void hear(String... words) {
        if (!listening) {
            return;
        }
        RecogResult result = new RecogResult();
        listener.onAsrBegin();
        listener.onAsrFinalResult(words, result);
        listener.onAsrFinish(result);
    }
}
