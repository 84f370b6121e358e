package com.zentalia.lpvr.avslib.responseparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrexception.AvsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseParserTest {

    private static AvsItem item(String namespace, String name, String payload) throws AvsException {
        return ResponseParser.parseAvsItem(ResponseParser.parseDirective("{\"directive\":{\"header\":{\"namespace\":\""
                + namespace + "\",\"name\":\"" + name + "\",\"messageId\":\"m1\"},\"payload\":" + payload + "}}"), null);
    }

    @Test
    public void partHeaders() {
        assertTrue(ResponseParser.isJsonPart("Content-Type: application/json; charset=UTF-8\r\n\r\n"));
        String audio = "content-type: application/octet-stream\r\nContent-ID: <Speech_1@x>\r\n\r\n";
        assertFalse(ResponseParser.isJsonPart(audio));
        assertEquals("<Speech_1@x>", ResponseParser.getContentId(audio));
        Matcher matcher = ResponseParser.CID_PATTERN.matcher(ResponseParser.getContentId(audio));
        assertTrue(matcher.find());
        assertEquals("Speech_1@x", matcher.group(1));
        assertNull(ResponseParser.getContentId("Content-Type: application/octet-stream\r\n\r\n"));
        assertFalse(ResponseParser.CID_PATTERN.matcher("Speech_1").find());
    }

    @Test
    public void badDirectivesThrow() {
        for (String json : new String[]{"not json {", "{}", "[1]", "{\"directive\":{\"payload\":{}}}",
                "{\"directive\":{\"header\":{\"namespace\":\"Speaker\"}}}"}) {
            try {
                ResponseParser.parseDirective(json);
                fail(json);
            } catch (AvsException expected) {
            }
        }
    }

    @Test
    public void itemPerDirective() throws AvsException {
        AvsSpeakItem speak = (AvsSpeakItem) item("SpeechSynthesizer", "Speak", "{\"url\":\"cid:Speech_1@x\",\"token\":\"t1\"}");
        assertEquals("cid:Speech_1@x", speak.getCid());
        assertEquals("t1", speak.getToken());

        String stream = "{\"playBehavior\":\"REPLACE_ALL\",\"audioItem\":{\"stream\":{\"url\":\"%s\",\"token\":\"s1\",\"offsetInMilliseconds\":5}}}";
        AvsItem local = item("AudioPlayer", "Play", String.format(stream, "cid:Song@x"));
        assertEquals("cid:Song@x", ((AvsPlayAudioItem) local).getCid());
        AvsItem remote = item("AudioPlayer", "Play", String.format(stream, "http://127.0.0.1/a.mp3"));
        assertFalse(remote instanceof AvsPlayAudioItem);
        assertEquals(5, ((AvsPlayItem) remote).getOffsetInMilliseconds());
        assertEquals("s1", remote.getToken());
        assertNull(item("AudioPlayer", "Play", "{}"));

        assertEquals(-10, ((AvsAdjustVolumeItem) item("Speaker", "AdjustVolume", "{\"volume\":-10}")).getAdjustment());
        CommsDirective comms = (CommsDirective) item("SipUserAgent", "InitiateOutboundCall", "{\"callId\":\"c1\"}");
        assertEquals("InitiateOutboundCall", comms.getName());
        assertEquals("c1", comms.getPayload().get("callId").getAsString());
        assertNull(item("Unknown", "Frobnicate", "{}"));
    }
}
