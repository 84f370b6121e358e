/*
 * Sends each tag and message to the static listener when one is set, and otherwise to Android's
 * info-level log.
 */
package com.solvovo.mqtt.log;

import android.util.Log;

public class MqttLogger {

    private static LogListener listener;

    public static void log(String tag, String logContent){
        if(listener != null){
            listener.log(tag, logContent);
        }else{
            Log.i(tag, logContent);
        }
    }


    public interface LogListener{
        void log(String tag, String content);
    }


}
