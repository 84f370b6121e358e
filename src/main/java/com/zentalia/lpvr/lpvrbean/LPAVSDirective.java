/*
 * Gson model of a directive. A single flat Payload class holds the union of fields used by all
 * directive types, so for any one directive most of them keep their defaults: null, 0 or false.
 * The header's namespace and name tell which fields matter. rawPayload is transient, so Gson
 * neither reads nor writes it, and whoever parses the directive must attach it with setRawPayload.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.JsonObject;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.TitleBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.TemperatureBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;

import java.util.List;

/** One AVS directive: {header {namespace, name, dialogRequestId}, payload {...}}. */
public class LPAVSDirective {
    /**
     * Namespace and name together decide which payload fields a handler reads.
     */
    private Header header;
    /**
     * JSON keys with no matching field here are ignored on parse and can be recovered only from
     * rawPayload.
     */
    private Payload payload;
    /** The payload as sent, for directives whose fields are read by name (comms). */
    private transient JsonObject rawPayload;

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * Null unless setRawPayload was called after parsing.
     */
    public JsonObject getRawPayload() {
        return rawPayload;
    }

    public void setRawPayload(JsonObject rawPayload) {
        this.rawPayload = rawPayload;
    }

    public static class Header {
        private String namespace;
        private String name;
        private String dialogRequestId;

        public String getNamespace() {
            return namespace;
        }

        public String getName() {
            return name;
        }

        public String getDialogRequestId() {
            return dialogRequestId;
        }
    }

    /** The fields of every payload the handler and parser read, by AVS's names. */
    public static class Payload {
        /**
         * This top-level url and token are separate from the ones inside audioItem.stream.
         */
        private String url;
        private String token;
        private String playBehavior;
        private AudioItem audioItem;
        /**
         * Primitive fields cannot be null, so an absent volume reads as 0, just like an explicit
         * 0. The same holds for mute, timeoutInMilliseconds and the other booleans.
         */
        private long volume;
        private boolean mute;
        private String endpoint;
        private String clearBehavior;
        private long timeoutInMilliseconds;
        private String type;
        /**
         * Kept as the raw string; no date parsing happens in this class.
         */
        private String scheduledTime;
        private boolean persistVisualIndicator;
        private boolean enabled;
        private DestinationBean destination;
        private String audioItemId;
        /**
         * The object-typed fields below stay null when the directive lacks them, so readers must
         * null-check before use.
         */
        private ContentBean content;
        private List<ControlsBean> controls;
        private TitleBean title;
        private List<ListItemBean> listItems;
        private String textField;
        private ImageBean image;
        private String currentWeather;
        private CurrentWeatherIconBean currentWeatherIcon;
        private String description;
        private TemperatureBean highTemperature;
        private TemperatureBean lowTemperature;
        private List<WeatherForecastBean> weatherForecast;

        public String getUrl() {
            return url;
        }

        public String getToken() {
            return token;
        }

        public String getPlayBehavior() {
            return playBehavior;
        }

        public AudioItem getAudioItem() {
            return audioItem;
        }

        public long getVolume() {
            return volume;
        }

        public boolean isMute() {
            return mute;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getClearBehavior() {
            return clearBehavior;
        }

        public long getTimeoutInMilliseconds() {
            return timeoutInMilliseconds;
        }

        public String getType() {
            return type;
        }

        public String getScheduledTime() {
            return scheduledTime;
        }

        public boolean isPersistVisualIndicator() {
            return persistVisualIndicator;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public DestinationBean getDestination() {
            return destination;
        }

        public String getAudioItemId() {
            return audioItemId;
        }

        public ContentBean getContent() {
            return content;
        }

        public List<ControlsBean> getControls() {
            return controls;
        }

        public TitleBean getTitle() {
            return title;
        }

        public List<ListItemBean> getListItems() {
            return listItems;
        }

        public String getTextField() {
            return textField;
        }

        public ImageBean getImage() {
            return image;
        }

        public String getCurrentWeather() {
            return currentWeather;
        }

        public CurrentWeatherIconBean getCurrentWeatherIcon() {
            return currentWeatherIcon;
        }

        public String getDescription() {
            return description;
        }

        public TemperatureBean getHighTemperature() {
            return highTemperature;
        }

        public TemperatureBean getLowTemperature() {
            return lowTemperature;
        }

        public List<WeatherForecastBean> getWeatherForecast() {
            return weatherForecast;
        }
    }

    /** AudioPlayer.Play's payload.audioItem. */
    public static class AudioItem {
        /**
         * Null when audioItem has no stream object.
         */
        private Stream stream;

        public Stream getStream() {
            return stream;
        }
    }

    public static class Stream {
        private String url;
        /**
         * An absent offset reads as 0.
         */
        private long offsetInMilliseconds;
        private String token;

        public String getUrl() {
            return url;
        }

        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        public String getToken() {
            return token;
        }
    }
}
