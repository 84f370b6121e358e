/*
 * Robolectric tests for the MQTT screen and the feedback module. The first opens MQTTActivity
 * against a BrokerStandIn broker, checks the text view and the reply to a received message, and
 * counts MqttClient log lines to see what was published and that destroy disconnects. The second
 * launches MainActivity, calls FeedBackRNManager.sendFeedback and checks the fields
 * FeedbackService received. Both wait with await(), which sleeps in real time and idles the main
 * looper so posted work runs between checks.
 */
package com.solvovo.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.solvovo.MainActivity;
import com.solvovo.feedback.FeedBackRNManager;
import com.solvovo.mqtt.view.MQTTActivity;
import com.zentalia.mqtt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BrokerStandIn;
import standin.CloudStandIn;
import standin.cloud.FeedbackService;

@RunWith(RobolectricTestRunner.class)
public class MqttScreenAndFeedbackTest {
    /**
     * Polls up to 1000 × 10 ms, about 10 seconds, running due main-looper tasks on each pass; the
     * final assertion fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts ShadowLog entries under the MqttClient tag whose message starts with the given
     * prefix.
     */
    private static long clientLines(String start) {
        return ShadowLog.getLogsForTag("MqttClient").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void mqttScreenShowsMessagesAndAnswersTheLastTopic() throws Exception {
        BrokerStandIn broker = BrokerStandIn.start();
        try {
            ActivityController<MQTTActivity> screen = Robolectric.buildActivity(MQTTActivity.class).setup();
            TextView text = screen.get().findViewById(R.id.text);
            Button button = screen.get().findViewById(R.id.button);
            assertFalse(button.getText().toString().isEmpty());
            await(() -> text.getText().toString().contains("连接成功"));
            button.performClick();
            // A click before any message has arrived must not publish anything.
            assertEquals(0, clientLines("publish"));
            broker.publish("zentalia/unittest/global", "{\"tid\":7}");
            await(() -> text.getText().toString().contains("{\"tid\":7}"));
            button.performClick();
            await(() -> !broker.messages("zentalia/unittest/global/response").isEmpty());
            // The reply goes to the received topic with "/response" appended and carries a tid of
            // 1, written with a space after the colon.
            assertTrue(broker.messages("zentalia/unittest/global/response").get(0).contains("\"tid\": 1"));
            screen.pause().stop().destroy();
            // Tearing the screen down must log exactly one disconnect.
            assertEquals(1, clientLines("disconnect"));
        } finally {
            broker.stop();
        }
    }

    @Test
    public void sendFeedbackPostsItWithVersionAndLogFile() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            FeedBackRNManager module = (FeedBackRNManager) ((ReactApplication) RuntimeEnvironment.getApplication())
                    .getReactNativeHost().getReactContext().getNativeModule("FeedBackRNManager");
            // Arguments are content, email and title in that order, matching the fields asserted
            // below.
            module.sendFeedback("It hums", "user@example.com", "Noise");
            await(() -> !FeedbackService.received().isEmpty());
            Map<String, String> got = FeedbackService.received().get(0);
            assertEquals("Noise", got.get("title"));
            assertEquals("It hums", got.get("content"));
            assertEquals("user@example.com", got.get("email"));
            assertEquals("1.0.0", got.get("version"));
            // The app's versionName is sent both as a field and inside the attached log text.
            assertTrue(got.get("log").contains("versionName = 1.0.0"));
        } finally {
            cloud.stop();
        }
    }
}
