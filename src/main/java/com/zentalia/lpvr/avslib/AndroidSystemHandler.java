/*
 * Turns a multipart HTTP response body into actions: JSON parts become directives, and other parts
 * become audio keyed by content id. TemplateRuntime directives are rendered at once through
 * LPAVSManager and never queued; every other directive becomes an AvsItem on a queue that lives
 * only for one parseMultipart call. Audio waits in audioCache, which persists across calls, until
 * a queued speak or play-audio item with the same cid takes it. After each enqueue or cache step
 * the queue is dispatched from its head and stops at the first item still waiting for audio, so
 * items reach the player and manager in response order.
 */
package com.zentalia.lpvr.avslib;

import android.text.TextUtils;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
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
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;
import com.zentalia.lpvr.lpvrexception.AvsException;
import com.zentalia.lpvr.utils.AvsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import org.apache.commons.fileupload.MultipartStream;

public class AndroidSystemHandler {

    /**
     * Taken from the manager once at construction; a later change of the manager's player is not
     * seen here.
     */
    private LPAVSPlayer avsPlayer;
    /**
     * Holds audio parts that arrived before, or without, a matching item; an entry is removed as
     * soon as an item takes it, and unmatched entries stay between responses.
     */
    private Map<String/*CID*/, byte[]/*audio bytes*/> audioCache;
    private LPAVSManager avsManager;

    /**
     * Package-private; avsManager must be non-null here, since its player is read immediately.
     */
    AndroidSystemHandler(LPAVSManager avsManager) {
        this.avsManager = avsManager;
        this.avsPlayer = avsManager.getPlayer();
        audioCache = new HashMap<>();
    }


    /**
     * Reads parts in stream order and handles each one as it arrives, so dispatch can begin before
     * the whole body has been read.
     */
    public void parseMultipart(ResponseBody body, String boundary) throws IOException {
        LinkedList<AvsItem> dispatchQueue = new LinkedList<>();
        // The 5120-byte buffer (1024 * 5) only sizes stream reads; each part body is still copied
        // whole into memory below. The boundary bytes use the platform default charset.
        MultipartStream multipartStream = new MultipartStream(body.byteStream(), boundary.getBytes(),
                1024 * 5, null);
        // skipPreamble returns false when no first boundary is found, so an empty or malformed
        // body yields no parts and nothing is dispatched.
        boolean nextPart = multipartStream.skipPreamble();
        while (nextPart) {
            String headersSection = multipartStream.readHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            multipartStream.readBodyData(out);
            // Part type is decided from the part headers alone; JSON text is decoded with the
            // platform default charset.
            if (ResponseParser.isJsonPart(headersSection)) {
                // extract and parse json
                String jsonData = out.toString(Charset.defaultCharset().displayName());
                AvsUtil.printLongLog("AndroidSystemHandler", "jsondata : " + jsonData);
                handleDirective(jsonData, dispatchQueue);
            } else {
                // A binary part with no content id, or one the pattern does not match, is read and
                // then discarded.
                String contentId = ResponseParser.getContentId(headersSection);
                if (contentId != null) {
                    Matcher matcher = ResponseParser.CID_PATTERN.matcher(contentId);
                    if (matcher.find()) {
                        // The key is rebuilt as cid: plus the captured id; an item gets this audio
                        // only if its getCid() returns exactly the same string.
                        cacheAudio("cid:" + matcher.group(1), out.toByteArray(), dispatchQueue);
                    }
                }
            }
            // readBoundary returns true while another part follows and false after the closing
            // boundary; an IOException here or in the reads above leaves items already dispatched
            // in effect.
            nextPart = multipartStream.readBoundary();
        }
    }

    /**
     * Renders TemplateRuntime directives directly and returns; any other parsed directive is
     * converted and queued. A parse failure only prints the stack trace and leaves directive null,
     * so that JSON part has no effect.
     */
    private void handleDirective(String json, LinkedList<AvsItem> dispatchQueue) {
        LPAVSDirective directive = null;
        try {
            directive = ResponseParser.parseDirective(json);
        } catch (AvsException e) {
            e.printStackTrace();
        }
        if (directive != null && avsManager != null) {
            LPAVSImage image = null;
            if ("TemplateRuntime".equals(directive.getHeader().getNamespace())) {
                LPAVSDirective.Payload payload = directive.getPayload();
                if ("RenderPlayerInfo".equals(directive.getHeader().getName())) {
                    ContentBean content = payload.getContent();
                    if (content != null) {
                        List<ContentBean.ArtBean.SourcesBeanX> sourcesBeanXES = content.getArt().getSources();
                        // The last art source is used, so three sources give index 2; an empty
                        // list leaves image null.
                        if (!sourcesBeanXES.isEmpty()) {
                            image = new LPAVSImage(payload.getContent().getArt().
                                    getSources().get(sourcesBeanXES.size() - 1).getUrl(), "", 0, 0);
                        }
                    } else {
                        // Without content there is no player info to render.
                        return;
                    }
                    // Defaults used when the payload lists no controls: only play/pause is enabled
                    // and selected, while previous and next are off.
                    boolean previousIsOpen = false;
                    boolean playPauseIsOpen = true;
                    boolean nextIsOpen = false;
                    boolean previousIsSelected = false;
                    boolean playPauseIsSelected = true;
                    boolean nextIsSelected = false;

                    List<ControlsBean> controlsBeans = payload.getControls();

                    if (controlsBeans != null && !controlsBeans.isEmpty()) {
                        // Control names not listed here are ignored, and a repeated name
                        // overwrites the values of the earlier entry.
                        for (ControlsBean controlsBean : controlsBeans) {
                            if ("PLAY_PAUSE".equals(controlsBean.getName())) {//播放/暂停【属于同一个类别】
                                playPauseIsOpen = controlsBean.isEnabled();
                                playPauseIsSelected = controlsBean.isSelected();
                            } else if ("PREVIOUS".equals(controlsBean.getName())) {//上一首
                                previousIsOpen = controlsBean.isEnabled();
                                previousIsSelected = controlsBean.isSelected();
                            } else if ("NEXT".equals(controlsBean.getName())) {//下一首
                                nextIsOpen = controlsBean.isEnabled();
                                nextIsSelected = controlsBean.isSelected();
                            }
                        }
                    }

                    // Daily briefing items get all three controls enabled with only play/pause
                    // selected, whatever the controls list said.
                    if (!TextUtils.isEmpty(payload.getAudioItemId()) && payload.getAudioItemId().contains("Application:DailyBriefing:")) {
                        playPauseIsOpen = true;
                        nextIsOpen = true;
                        previousIsOpen = true;
                        previousIsSelected = false;
                        playPauseIsSelected = true;
                        nextIsSelected = false;
                    }
                    // Kindle Books and Audible get an extra provider-specific render; the
                    // renderPlayerInfo call below runs for every provider, these two included.
                    if (TextUtils.equals("Kindle Books", content.getProvider().getName())) {
                        avsManager.renderKindlePlayerInfo(
                                new LPAVSRenderPlayerInfo(
                                        content.getHeader(),
                                        content.getTitle(),
                                        content.getTitleSubtext1(),
                                        content.getTitleSubtext2(),
                                        content.getProvider().getName(),
                                        content.getHeaderSubtext1(),
                                        content.getMediaLengthInMilliseconds(),
                                        image,
                                        previousIsOpen,//上一首
                                        playPauseIsOpen,//播放/暂停【属于同一个类别】
                                        nextIsOpen,//下一首
                                        previousIsSelected,//上一首
                                        playPauseIsSelected,//播放/暂停【属于同一个类别】
                                        nextIsSelected//下一首
                                )
                        );
                    } else if (TextUtils.equals("Audible", content.getProvider().getName())) {
                        avsManager.renderAudiblePlayerInfo(
                                new LPAVSRenderPlayerInfo(
                                        content.getHeader(),
                                        content.getTitle(),
                                        content.getTitleSubtext1(),
                                        content.getTitleSubtext2(),
                                        content.getProvider().getName(),
                                        content.getHeaderSubtext1(),
                                        content.getMediaLengthInMilliseconds(),
                                        image,
                                        previousIsOpen,//上一首
                                        playPauseIsOpen,//播放/暂停【属于同一个类别】
                                        nextIsOpen,//下一首
                                        previousIsSelected,//上一首
                                        playPauseIsSelected,//播放/暂停【属于同一个类别】
                                        nextIsSelected//下一首
                                )
                        );
                    }
                    avsManager.renderPlayerInfo(
                            new LPAVSRenderPlayerInfo(
                                    content.getHeader(),
                                    content.getTitle(),
                                    content.getTitleSubtext1(),
                                    content.getTitleSubtext2(),
                                    content.getProvider().getName(),
                                    content.getHeaderSubtext1(),
                                    content.getMediaLengthInMilliseconds(),
                                    image,
                                    previousIsOpen,//上一首
                                    playPauseIsOpen,//播放/暂停【属于同一个类别】
                                    nextIsOpen,//下一首
                                    previousIsSelected,//上一首
                                    playPauseIsSelected,//播放/暂停【属于同一个类别】
                                    nextIsSelected//下一首
                            )
                    );
                } else {
                    // Other templates are chosen by payload type; a null or empty type, or a type
                    // not listed, renders nothing.
                    String templateType = payload.getType();
                    if (!TextUtils.isEmpty(templateType)) {
                        switch (templateType) {
                            case "ListTemplate1":
                                avsManager.renderListTemplate1(new LPAVSListTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getListItems()));

                                break;
                            case "BodyTemplate1":
                                avsManager.renderBodyTemplate1(new LPAVSBodyTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getTextField()));

                                break;
                            case "BodyTemplate2":
                                // Same rule as the player art: the last source wins, and image
                                // stays null if the list is empty.
                                List<ImageBean.SourcesBean> listSourcesBean = payload.getImage().getSources();
                                if (!listSourcesBean.isEmpty()) {
                                    image = new LPAVSImage(listSourcesBean.get(listSourcesBean.size() - 1).getUrl(), "", 0, 0);
                                }
                                avsManager.renderBodyTemplate2(new LPAVSBodyTemplate2(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getTextField(), image));

                                break;
                            case "WeatherTemplate":
                                // The current weather icon also carries a dark-background URL and
                                // pixel size, all from the last source; with no icon bean or no
                                // sources, lpavsImage stays null.
                                CurrentWeatherIconBean currentWeatherIconBean = payload.getCurrentWeatherIcon();
                                LPAVSImage lpavsImage = null;
                                if (currentWeatherIconBean != null) {
                                    List<CurrentWeatherIconBean.SourcesBeanX> listSourcesBeanX = currentWeatherIconBean.getSources();
                                    if (!listSourcesBeanX.isEmpty()) {
                                        lpavsImage = new LPAVSImage(listSourcesBeanX.get(listSourcesBeanX.size() - 1).getUrl(),
                                                listSourcesBeanX.get(listSourcesBeanX.size() - 1).getDarkBackgroundUrl(),
                                                listSourcesBeanX.get(listSourcesBeanX.size() - 1).getWidthPixels(),
                                                listSourcesBeanX.get(listSourcesBeanX.size() - 1).getHeightPixels());
                                    }
                                }

                                //对List<LPAVSWeatherForecast>进行赋值
                                List<LPAVSWeatherForecast> lpavsWeatherForecasts = new ArrayList<>();
                                // Each forecast day keeps its own last image source or a null
                                // image; a null or empty forecast list passes an empty list to the
                                // template.
                                List<WeatherForecastBean> weatherForecastBeans = payload.getWeatherForecast();
                                if (weatherForecastBeans != null && !weatherForecastBeans.isEmpty()) {
                                    for (WeatherForecastBean forecastBean : weatherForecastBeans) {
                                        LPAVSImage forecastImage = null;
                                        WeatherForecastBean.ImageBean imageBean = forecastBean.getImage();
                                        List<WeatherForecastBean.ImageBean.SourcesBeanXXX> listSourcesBeanXXX = imageBean.getSources();
                                        if (listSourcesBeanXXX != null && !listSourcesBeanXXX.isEmpty()) {
                                            forecastImage = new LPAVSImage(listSourcesBeanXXX.get(listSourcesBeanXXX.size() - 1).getUrl(),
                                                    listSourcesBeanXXX.get(listSourcesBeanXXX.size() - 1).getDarkBackgroundUrl(),
                                                    listSourcesBeanXXX.get(listSourcesBeanXXX.size() - 1).getWidthPixels(),
                                                    listSourcesBeanXXX.get(listSourcesBeanXXX.size() - 1).getHeightPixels());
                                        }
                                        LPAVSWeatherForecast lpavsWeatherForecast = new LPAVSWeatherForecast(
                                                forecastBean.getDate(),
                                                forecastBean.getDay(),
                                                forecastBean.getHighTemperature(),
                                                forecastBean.getLowTemperature(),
                                                forecastImage
                                        );
                                        lpavsWeatherForecasts.add(lpavsWeatherForecast);
                                    }
                                }
                                avsManager.renderWeatherTemplate(new LPAVSWeatherTemplate(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getCurrentWeather(), lpavsImage, payload.getDescription(), payload.getHighTemperature().getValue(), payload.getLowTemperature().getValue(),
                                        lpavsWeatherForecasts));

                                break;
                            case "LocalSearchListTemplate1":
                                avsManager.renderLocalSearchListTemplate(new LPAVSLocalSearchListTemplate1(
                                        payload.getTitle(), payload.getListItems()
                                ));
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Every TemplateRuntime directive ends here, whether or not anything was rendered,
                // so none of them enters the dispatch queue.
                return;
            }
            // Reached only when the directive was parsed and avsManager is set.
            enqueue(ResponseParser.parseAvsItem(directive, avsPlayer), dispatchQueue);
        }
    }

    /**
     * Synchronized with cacheAudio on this handler, so adding, attaching and dispatching run for
     * one caller at a time.
     */
    private synchronized void enqueue(AvsItem directive, LinkedList<AvsItem> dispatchQueue) {
        dispatchQueue.add(directive);
        attachAudio(dispatchQueue);
    }

    /**
     * Caching runs the same attach-and-dispatch pass as enqueue, so whichever of directive and
     * audio arrives second releases the item. Example: a Speak with cid:abc is queued and blocks
     * the queue; when the audio part with id abc arrives, it is cached, moved onto the item, and
     * the Speak is dispatched along with any ready items behind it. A second part stored under the
     * same key replaces the first.
     */
    private synchronized void cacheAudio(String contentId, byte[] audio, LinkedList<AvsItem> dispatchQueue) {
        audioCache.put(contentId, audio);
        attachAudio(dispatchQueue);
    }

    /**
     * Walks the whole queue on every call; because the entry is removed, a cached clip goes to one
     * item only, and an item whose cid has no entry keeps the audio it already has.
     */
    private void attachAudio(LinkedList<AvsItem> dispatchQueue) {
        for (AvsItem avsItem : dispatchQueue) {
            // Only speak and play-audio items carry a cid that is matched against the cache.
            if (avsItem instanceof AvsSpeakItem) {
                AvsSpeakItem item = (AvsSpeakItem) avsItem;
                String cid = item.getCid();
                byte[] audio = audioCache.remove(cid);
                if (audio != null) {
                    item.setAudio(audio);
                }
            }
            if (avsItem instanceof AvsPlayAudioItem) {
                AvsPlayAudioItem item = (AvsPlayAudioItem) avsItem;
                String cid = item.getCid();
                byte[] audio = audioCache.remove(cid);
                if (audio != null) {
                    item.setAudio(audio);
                }
            }
        }
        dispatchReady(dispatchQueue);
    }

    /**
     * Sends items strictly in queue order and removes each one after dispatch. It stops at the
     * first speak or play-audio item still without audio, so everything behind it waits even if
     * ready. Example: [SetVolume, Speak without audio, Stop] dispatches SetVolume and leaves
     * [Speak, Stop].
     */
    private void dispatchReady(LinkedList<AvsItem> dispatchQueue) {
        Iterator<AvsItem> iterator = dispatchQueue.iterator();
        while (iterator.hasNext()) {
            AvsItem avsItem = iterator.next();
            if (avsItem instanceof AvsSpeakItem &&
                    ((AvsSpeakItem) avsItem).getAudio() == null) {
                return;
            } else if (avsItem instanceof AvsPlayAudioItem &&
                    ((AvsPlayAudioItem) avsItem).getAudio() == null) {
                return;
            }
            dispatchItem(avsItem);
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            iterator.remove();
        }
    }

    /**
     * The first matching instanceof wins, so if one listed type extends another, the branch higher
     * up takes it; an item that matches no branch is dropped with no effect.
     */
    private void dispatchItem(AvsItem avsItem) {
        if (avsItem instanceof AvsSetEndpointItem) {
            AvsSetEndpointItem setEndpointItem = (AvsSetEndpointItem) avsItem;
            LogUtil.info("AndroidSystemHandler", "Setting URL endpoint: " + setEndpointItem.getEndpoint());
            avsManager.setEndpoint(setEndpointItem.getEndpoint());
        } else if (avsItem instanceof AvsSetVolumeItem) {
            setVolume(((AvsSetVolumeItem) avsItem).getVolume());
        } else if (avsItem instanceof AvsAdjustVolumeItem) {
            adjustVolume(((AvsAdjustVolumeItem) avsItem).getAdjustment());
        } else if (avsItem instanceof AvsSetMuteItem) {
            avsPlayer.setMute(((AvsSetMuteItem) avsItem).isMute());
        } else if (avsItem instanceof AvsStopCaptureItem) {
            avsManager.stopCapture(((AvsStopCaptureItem) avsItem).getRequestId());
        } else if (avsItem instanceof AvsResetUserInactivityItem) {
            avsManager.resetUserInactivity();
        } else if (avsItem instanceof AvsSetDestination) {
            avsPlayer.setDestination(((AvsSetDestination) avsItem).getDestinationBean());
        } else if (avsItem instanceof AvsCancelNavigation) {
            avsPlayer.cancelNavigation();
        } else if (avsItem instanceof AvsReportSoftwareInfoItem) {
            // Replies with a software info event built from the manager's current version rather
            // than from any value in the directive.
            avsManager.sendEvent(LPAVSEvent.getSoftwareInfoEvent(avsManager.getSoftwareVersion()), "", null);
        } else if (avsItem instanceof AvsSetDoNotDisturb) {
            // Do-not-disturb and comms directives are ignored when the manager has no handler for
            // them.
            if (avsManager.getDoNotDisturbManager() != null) avsManager.getDoNotDisturbManager().setDoNotDisturb((AvsSetDoNotDisturb) avsItem);
        } else if (avsItem instanceof AvsSpeakItem) {
            avsPlayer.playSpeakItem((AvsSpeakItem) avsItem);
        } else if (avsItem instanceof AvsPlayItem) {
            avsPlayer.playItem((AvsPlayItem) avsItem);
        } else if (avsItem instanceof AvsStopItem) {
            avsPlayer.stop();
        } else if (avsItem instanceof AvsClearQueueItem) {
            AvsClearQueueItem item = (AvsClearQueueItem) avsItem;
            // The queue-cleared event is sent before the player's queue is cleared with the
            // directive's clear behaviour.
            avsManager.sendEvent(LPAVSEvent.getPlaybackQueueClearedEvent(), "", null);
            avsPlayer.clearQueue(item.getClearBehavior());
        } else if (avsItem instanceof AvsExpectSpeechItem) {
            avsPlayer.expectSpeech((AvsExpectSpeechItem) avsItem);
        } else if (avsItem instanceof AvsSetIndicator) {
            avsPlayer.setIndicator((AvsSetIndicator) avsItem);
        } else if (avsItem instanceof AvsClearIndicator) {
            avsPlayer.clearIndicator();
        } else if (avsItem instanceof AvsSetAlertItem) {
            avsPlayer.setAlert((AvsSetAlertItem) avsItem);
        } else if (avsItem instanceof AvsDeleteAlertItem) {
            avsPlayer.deleteAlert(avsItem.getToken());
        } else if (avsItem instanceof CommsDirective) {
            if (this.avsManager.getCommsManager() != null) this.avsManager.getCommsManager().handleDirective((CommsDirective) avsItem);
        }
    }

    /**
     * Both volume paths call changeVolume; the flag, true here and false in setVolume, is the only
     * thing that separates an adjustment by delta from setting an absolute level.
     */
    private void adjustVolume(long delta) {
        avsPlayer.changeVolume(delta, true);
    }

    private void setVolume(long volume) {
        avsPlayer.changeVolume(volume, false);
    }

}
