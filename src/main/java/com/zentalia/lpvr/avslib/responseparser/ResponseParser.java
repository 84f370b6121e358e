/*
 * Turns the parts of a multipart voice-service response into directive objects and typed items.
 * Part headers are tested with isJsonPart and getContentId. JSON parts go through parseDirective,
 * which checks their shape and guarantees a payload object, and the result goes to parseAvsItem,
 * which picks an item class from the directive name. Audio parts are identified by Content-ID, so
 * a Play directive whose URL starts with cid: can be matched to its part.
 */
package com.zentalia.lpvr.avslib.responseparser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsCancelNavigation;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsSetDestination;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsClearIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsClearQueueItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsReportSoftwareInfoItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrexception.AvsException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of an AVS multipart response: JSON directive parts, and audio parts named by
 * Content-ID ("<id>", which a directive refers to as "cid:id").
 */
public class ResponseParser {
    /**
     * Lazily captures the text inside the first pair of angle brackets, e.g. "<abc>" yields group
     * 1 "abc"; getContentId returns the value with its brackets still on.
     */
    public static final Pattern CID_PATTERN = Pattern.compile("<(.*?)>");
    /**
     * MULTILINE lets ^ match at the start of any header line, and the match ignores case and
     * anything after the type, so "Content-Type: application/json; charset=UTF-8" counts.
     */
    private static final Pattern JSON_CONTENT_TYPE = Pattern.compile(
            "^content-type:\\s*application/json", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Captures the header value without surrounding whitespace, e.g. "content-id:  <abc> " gives
     * "<abc>".
     */
    private static final Pattern CONTENT_ID = Pattern.compile(
            "^content-id:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final String COMMS_NAMESPACE = "SipUserAgent";
    private static final Gson GSON = new Gson();

    public static boolean isJsonPart(String headers) {
        return JSON_CONTENT_TYPE.matcher(headers).find();
    }

    /** The Content-ID header's value, or null when the part has none. */
    public static String getContentId(String headers) {
        Matcher matcher = CONTENT_ID.matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Parses {"directive": {"header": {...}, "payload": {...}}}. */
    public static LPAVSDirective parseDirective(String json) throws AvsException {
        try {
            JsonElement root = JsonParser.parseString(json);
            // A root that is not an object, or an object without an object-valued directive
            // member, is rejected here rather than later by Gson.
            JsonElement directive = root.isJsonObject() ? root.getAsJsonObject().get("directive") : null;
            if (directive == null || !directive.isJsonObject()) {
                throw new AvsException("No directive in: " + json);
            }
            JsonObject object = directive.getAsJsonObject();
            // A missing or non-object payload is replaced by an empty object, so Gson always finds
            // a payload to map and setRawPayload always gets an object. This edits only the parsed
            // tree, not the input text.
            if (!object.has("payload") || !object.get("payload").isJsonObject()) {
                object.add("payload", new JsonObject());
            }
            LPAVSDirective result = GSON.fromJson(object, LPAVSDirective.class);
            // parseAvsItem compares the namespace and switches on the name, so both must be
            // present.
            if (result.getHeader() == null || result.getHeader().getNamespace() == null
                    || result.getHeader().getName() == null) {
                throw new AvsException("Directive without namespace or name: " + json);
            }
            // The payload's JSON tree is kept alongside the mapped Payload so that members the
            // Payload class does not map stay readable; CommsDirective receives it.
            result.setRawPayload(object.getAsJsonObject("payload"));
            return result;
        } catch (JsonParseException | IllegalStateException e) {
            throw new AvsException("Bad directive: " + json, e);
        }
    }

    /** The item for the directive's name, or null for a directive nothing handles. */
    public static AvsItem parseAvsItem(LPAVSDirective directive, LPAVSPlayer player) {
        LPAVSDirective.Header header = directive.getHeader();
        LPAVSDirective.Payload payload = directive.getPayload();
        String token = payload.getToken();
        // Checked before the switch, so every name in this namespace becomes a CommsDirective,
        // even a name that also appears below.
        if (COMMS_NAMESPACE.equals(header.getNamespace())) {
            return new CommsDirective(token, header.getName(), directive.getRawPayload());
        }
        // The switch keys on the name alone, so a listed name from any other namespace maps to the
        // same item class.
        switch (header.getName()) {
            case "Speak":
                return new AvsSpeakItem(token, payload.getUrl());
            case "Play":
                // Play takes its token and offset from audioItem.stream rather than from the
                // payload token; without a stream URL there is nothing to play and null is
                // returned.
                LPAVSDirective.Stream stream = payload.getAudioItem() == null ? null : payload.getAudioItem().getStream();
                if (stream == null || stream.getUrl() == null) {
                    return null;
                }
                // A cid: URL refers to an audio part of the same response (see CID_PATTERN), so it
                // gets the attached-audio item; any other URL gets the item that plays from the
                // address.
                if (stream.getUrl().startsWith("cid:")) {
                    return new AvsPlayAudioItem(stream.getToken(), stream.getUrl(), stream.getOffsetInMilliseconds(), payload.getPlayBehavior());
                }
                return new AvsPlayItem(stream.getToken(), stream.getUrl(), stream.getOffsetInMilliseconds(), payload.getPlayBehavior());
            case "Stop":
                return new AvsStopItem(token);
            case "ClearQueue":
                return new AvsClearQueueItem(token, payload.getClearBehavior());
            case "SetVolume":
                return new AvsSetVolumeItem(token, payload.getVolume());
            case "AdjustVolume":
                return new AvsAdjustVolumeItem(token, payload.getVolume());
            case "SetMute":
                return new AvsSetMuteItem(token, payload.isMute());
            case "ExpectSpeech":
                return new AvsExpectSpeechItem(token, payload.getTimeoutInMilliseconds());
            case "StopCapture":
                return new AvsStopCaptureItem(token, header.getDialogRequestId());
            case "SetEndpoint":
                return new AvsSetEndpointItem(token, payload.getEndpoint());
            case "ResetUserInactivity":
                return new AvsResetUserInactivityItem(token);
            case "ReportSoftwareInfo":
                return new AvsReportSoftwareInfoItem(token);
            case "SetAlert":
                return new AvsSetAlertItem(token, payload.getScheduledTime());
            case "DeleteAlert":
                return new AvsDeleteAlertItem(token);
            case "SetIndicator":
                return new AvsSetIndicator(token, payload.isPersistVisualIndicator());
            case "ClearIndicator":
                return new AvsClearIndicator(token);
            case "SetDoNotDisturb":
                return new AvsSetDoNotDisturb(token, payload.isEnabled());
            case "SetDestination":
                return new AvsSetDestination(token, payload.getDestination());
            case "CancelNavigation":
                return new AvsCancelNavigation(token);
            // Unknown names give null, which callers must skip.
            default:
                return null;
        }
    }
}
