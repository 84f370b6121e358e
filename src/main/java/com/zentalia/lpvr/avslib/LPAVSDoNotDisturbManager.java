/*
 * Applies the requested state to the system interruption filter and reports the same value back
 * through LPAVSManager.sendEvent, once per directive.
 */
package com.zentalia.lpvr.avslib;

import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;


/** Alexa's do-not-disturb: follows SetDoNotDisturb on the phone and reports it back to AVS. */
public class LPAVSDoNotDisturbManager {
    private final Context context;
    private final LPAVSManager manager;

    LPAVSDoNotDisturbManager(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public void setDoNotDisturb(AvsSetDoNotDisturb item) {
        boolean enabled = item.isEnabled();
        LogUtil.info("LPAVSDoNotDisturbManager", "setDoNotDisturb " + enabled);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without notification-policy access the filter cannot be changed, so it is left alone;
        // the report below still carries the requested value.
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            // On means priority-only interruptions; off allows all of them.
            notificationManager.setInterruptionFilter(enabled ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    : NotificationManager.INTERRUPTION_FILTER_ALL);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("enabled", enabled);
        // For example, enabled true is sent as the payload {"enabled":true}.
        manager.sendEvent(LPAVSEvent.build("DoNotDisturb", "ReportDoNotDisturb", payload), "LPAVSDoNotDisturbManager", null);
    }
}
