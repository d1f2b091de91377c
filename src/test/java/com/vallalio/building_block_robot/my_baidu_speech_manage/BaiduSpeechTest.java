/*
 * Tests the app channel's speech actions: the recogniser is created once, the start parameters
 * follow the "isC" flag, and heard words reach Dart only between start and end.
 */
package com.vallalio.building_block_robot.my_baidu_speech_manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.vallalio.building_block_robot.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaiduSpeechTest extends AppTestBase {

    private void speech(String type, Object... data) {
        // With no key-values the data argument is null rather than an empty map.
        call(APP_SEND, "speech", "type", type, "data", data.length == 0 ? null : map(data));
    }

    @Test
    public void tryInitLoadsTheRecogniserOnce() {
        assertFalse(baiduSpeechManage.one.haveInit);
        speech("speech_tryInit");
        MyRecognizer recognizer = baiduSpeechManage.one.myRecognizer;
        speech("speech_tryInit");
        assertTrue(baiduSpeechManage.one.haveInit);
        // A second tryInit keeps the recogniser the first created.
        assertSame(recognizer, baiduSpeechManage.one.myRecognizer);
    }

    @Test
    public void startInitialisesThenPicksMandarinOrEnglish() {
        speech("speech_start", "isC", true);
        assertTrue(baiduSpeechManage.one.haveInit);
        MyRecognizer recognizer = baiduSpeechManage.one.myRecognizer;
        assertEquals(map("decoder", 2, "accept-audio-volume", false, "pid", 1537,
                "grammar", "assets://baidu_speech_grammar_ce.bsg"), recognizer.getStartParams());
        speech("speech_start", "isC", false);
        assertEquals(1737, recognizer.getStartParams().get("pid"));
        // With no data the pid is 1737, as for isC false, and the recogniser is not replaced.
        speech("speech_start");
        assertEquals(1737, recognizer.getStartParams().get("pid"));
        assertSame(recognizer, baiduSpeechManage.one.myRecognizer);
    }

    @Test
    public void heardWordsReachDartUntilTheEnd() {
        speech("speech_start", "isC", true);
        baiduSpeechManage.one.myRecognizer.hear("前进", "forward");
        assertEquals(map("type", "speech_list_data", "data", "[前进, forward]"),
                events(APP_RECEIVE, "speech_list_data").get(0));
        speech("speech_end");
        // After speech_end the recogniser no longer listens, so these words send nothing.
        baiduSpeechManage.one.myRecognizer.hear("后退");
        assertEquals(1, events(APP_RECEIVE, "speech_list_data").size());
    }
}
