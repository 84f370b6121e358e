/*
 * MQTT-driven test thread that turns incoming command messages into calls on the OTA test module
 * and publishes JSON replies. messageArrived matches the message text against commandNames and
 * posts its index as a Message code. handleMessage parses the JSON, reads tid and dispatches to
 * the matching LPBTOTATestRN method. Each result passes through a push method that publishes only
 * if its tid directly follows lastTid, which keeps replies in sequence.
 */
package com.solvovo.test;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.mqtt.view.MqttTestThread;
import com.zentalia.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaAutoTester extends MqttTestThread {
    /**
     * The array index is the Message code posted in messageArrived and the case number in
     * handleMessage, so the two have to stay aligned.
     */
    private static String[] commandNames = {"testBTOTACheck", "testBTOTAStart","testBTOTAGetResult","testBTOTAReconnect"};
    /**
     * Reused by buildResponse and cleared at the start of each build.
     */
    private StringBuilder jsonBuilder = new StringBuilder();
    public OtaAutoTester(Context context) {
        super(context);
    }
    /**
     * The tid of the last published reply; the next reply is accepted only for lastTid + 1.
     */
    private int lastTid = 0;

    @Override
    public void messageArrived(String topic, String message) {
        // The base class sees every message, even when testing is disabled.
        super.messageArrived(topic, message);

        if(!isTestEnabled()){
            return;
        }

        if (!TextUtils.isEmpty(topic) && !TextUtils.isEmpty(message)) {
            //MQTT收到的消息处理
            if (message.contains(commandNames[0])) {
                // Matching is by substring, in array order, so a message that names several
                // commands is routed to the earliest one; text that names none is ignored.
                Message.obtain(getHandler(), 0, message).sendToTarget();
            } else if (message.contains(commandNames[1])) {
                Message.obtain(getHandler(), 1, message).sendToTarget();
            } else if (message.contains(commandNames[2])) {
                Message.obtain(getHandler(), 2, message).sendToTarget();
            } else if (message.contains(commandNames[3])) {
                Message.obtain(getHandler(), 3, message).sendToTarget();
            }

        }

    }

    @Override
    public void logMessage(String log) {
        LogUtil.info("OTAAutoTest",log);
    }

    @Override
    public void handleMessage(int what, String message) {
        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            // Messages that are not valid JSON are dropped without a reply.
            return;
        }

        // optInt gives 0 when tid is missing or not numeric.
        int tid = json.optInt("tid");

        logMessage("handleMessage:  tid: " + tid + "  name: " + commandNames[what] + "   --> this.lastTid: " + this.lastTid);

        // A tid below the last one is treated as a restarted sequence. For example, with lastTid
        // 10 and tid 3, lastTid becomes 2, so the reply for 3 is accepted. A repeated tid, or one
        // that skips ahead, is not reset and gets no reply.
        if(this.lastTid > tid){
            this.lastTid = tid - 1;
        }

        switch (what) {
            case 0:
                // The start time is taken at dispatch, so the reported duration covers the whole
                // wait for the asynchronous result.
                long startTimeCheck = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().check((result, technicalDesc) -> pushCheck(tid, startTimeCheck, result, technicalDesc));
                break;
            case 1:
                long startTimeStart = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().start((result, technicalDesc) -> pushStart(tid, startTimeStart, result, technicalDesc));
                break;
            case 2:
                long startTimeResult = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().getResult((result, technicalDesc) -> pushGetResult(tid, startTimeResult, result, technicalDesc));
                break;
            case 3:
                long startTimeReconnect = System.currentTimeMillis();
                LPBTOTATestRN.getInstance().testReconnect((result, technicalDesc) -> pushReconnect(tid, startTimeReconnect, result, technicalDesc));
                break;

        }

    }

    /**
     * @param result 0-成功 非0-失败
     */
    private void pushCheck(int tid, long startTime, int result, String description) {
        // Checked when the result arrives, not when the command came in. For example, with lastTid
        // 4, tid 5 is published and tid 6 is dropped.
        if(this.lastTid != tid - 1){
            return;
        }
        this.lastTid = tid;
        long duration =  System.currentTimeMillis() - startTime;
        String jsonResponse = buildResponse(tid, duration, result, description);
        logMessage("push --->  check:  " + jsonResponse);
        publish(jsonResponse);
    }

    private void pushStart(int tid, long startTime, int result, String description) {
        if(this.lastTid != tid - 1){
            return;
        }
        this.lastTid = tid;
        long duration =  System.currentTimeMillis() - startTime;
        String jsonResponse = buildResponse(tid, duration, result, description);
        logMessage("push --->  start:  " + jsonResponse);
        publish(jsonResponse);
    }

    private void pushGetResult(int tid, long startTime, int result, String description) {
        if(this.lastTid != tid - 1){
            return;
        }
        this.lastTid = tid;
        long duration =  System.currentTimeMillis() - startTime;
        String jsonResponse = buildResponse(tid, duration, result, description);
        logMessage("push --->  getResult:  " + jsonResponse);
        publish(jsonResponse);
    }

    private void pushReconnect(int tid, long startTime, int result, String description) {
        if(this.lastTid != tid - 1){
            return;
        }
        this.lastTid = tid;
        long duration =  System.currentTimeMillis() - startTime;
        String jsonResponse = buildResponse(tid, duration, result, description);
        logMessage("push --->  reconnect:  " + jsonResponse);
        publish(jsonResponse);
    }

     /*             {
         *                 "tid": 11852,
         *                 "cid": "AABBCCDDEEFF",
         *                 "data": {
         *                   "duration": 0, // ms
         *                   "state": 0, // 0: 成功，非0: 错误类型
         *                   "description": "" // 状态描述
         *               }
         *            }*/

    private String buildResponse(int tid, long duration, int state, String description) {
        // String.valueOf turns a null description into the text null before JSONObject.quote
        // escapes it, so the output stays valid JSON.
        jsonBuilder.setLength(0);
        return jsonBuilder
                .append("{")
                .append("\"tid\":")
                .append(tid)
                .append(",")
                .append("\"cid\":")
                .append("\"")
                .append(getClientId())
                .append("\"")
                .append(",")
                .append("\"data\":{")
                .append("\"duration\":")
                .append(duration)
                .append(",")
                .append("\"state\":")
                .append(state)
                .append(",")
                .append("\"description\":")
                .append(JSONObject.quote(String.valueOf(description)))
                .append("}")
                .append("}")
                .toString();
    }

}
