/*
 * Wraps an offline command-word speech recognizer. toInit creates a MyRecognizer that reports to a
 * baiduSpeechMessageStatusListener and loads its offline engine. start launches recognition with a
 * pid chosen by language, and stop and cancel end it. Recognition results reach Flutter through
 * that listener, not through this class.
 */
package com.vallalio.building_block_robot.my_baidu_speech_manage;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;

import java.util.HashMap;
import java.util.Map;

/**
 * start and cancel need toInit to have run first, since myRecognizer is null before it. stop does
 * nothing before it.
 */
public class baiduSpeechManage {
    public static baiduSpeechManage one;
    /**
     * toInit sets this true only after loadOfflineEngine returns, so an exception there leaves it
     * false.
     */
    public boolean haveInit = false;
    public Context context;
    protected MyRecognizer myRecognizer;
    protected boolean enableOffline;
    private static final String TAG = "ActivityAbstractRecog";

    public baiduSpeechManage(Context context) {
        this.context = context;
    }

    public void toInit() {
        enableOffline = true;
        myRecognizer = new MyRecognizer(context, new baiduSpeechMessageStatusListener());
        Map<String, Object> params = fetchOfflineParams();
        myRecognizer.loadOfflineEngine(params);
        System.out.printf("myRecognizer:Init \n");
        haveInit = true;
    }

    /**
     * 离线命令词识别参数设定
     * decoder：offline decoder 的类型
     * grammar：语法文件路径
     */
    public static Map<String, Object> fetchOfflineParams() {
        // start() sends the same decoder value and grammar path in its own map, so changing them
        // here does not change what start sends.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("decoder", 2);
        params.put("grammar", "assets://baidu_speech_grammar_ce.bsg");
        return params;
    }

    public void start(boolean isChinese) {

        // A new map is built on each call, and only pid varies between calls, chosen by isChinese.
        Map<String, Object> params = new HashMap<String, Object>();
        //离线命令词
        //使用离线命令词 offline decoder
        params.put("decoder", 2);
        //不输出音量等事件
        params.put("accept-audio-volume", false);
        //普通话模式
        if (isChinese) {
            params.put("pid", 1537);
        } else {
            //英语模式
            params.put("pid", 1737);
        }

        //离线命令词文件
        params.put("grammar", "assets://baidu_speech_grammar_ce.bsg");
        myRecognizer.start(params);
        System.out.printf("myRecognizer:start(params);\n");
    }

    public void stop() {
        System.out.printf("myRecognizer:stop() \n");
        if (myRecognizer != null) {
            myRecognizer.stop();
        }
    }

    protected void cancel() {
        myRecognizer.cancel();
    }


}
