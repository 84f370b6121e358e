/*
 * Bridges React Native JavaScript to an IoT manager and to external map apps, and runs on the
 * native side of the bridge. JavaScript calls the @ReactMethod entry points to set a destination,
 * place a call, check for a map app, or start navigation in Google Maps or Waze. In the other
 * direction, IoT subscription callbacks turn beans into bridge maps and arrays and emit them as
 * named device events through the sendEvent overloads. Host pause and resume keep a background
 * flag current, and showFromBackground uses it to decide whether to bring the app's UI forward
 * before navigating. The Google Maps path queues timed intents on a main-thread Handler, so their
 * order depends on fixed delays.
 */
package com.solvovo;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.LPAWSIOTAccount;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LPIoTActionsManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "LPIoTActionsManagerRN";
    private LPAVSManager lpavsManager;
    private ReactApplicationContext mReactContext;
    private LPAWSIOTAccount mLPAWSIOTAccount;
    private LPAWSIOTManager mLPAWSIOTManager;

    /**
     * Set true by onHostPause and false by onHostResume; it starts false, so until the first pause
     * the host counts as foreground and showFromBackground does nothing.
     */
    private boolean isBackground;

    public LPIoTActionsManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // Registering as a lifecycle listener is what keeps isBackground in step with the host
        // activity.
        mReactContext.addLifecycleEventListener(this);
        // When getInstance returns null, no IoT callback is registered, so no IoT events ever
        // reach JS, and setDestination and callPhoneNumber silently do nothing.
        mLPAWSIOTManager = LPAWSIOTManager.getInstance(mReactContext);
        if(mLPAWSIOTManager!=null){
            mLPAWSIOTAccount=mLPAWSIOTManager.getLPAWSIOTAccount();
            mLPAWSIOTManager.setIotSubscribeCallback(mIotSubscribeCallback);
        }

    }



    /**
     * Coordinates arrive from JS as strings and are parsed here; a string that is not numeric
     * makes Double.parseDouble throw NumberFormatException back across the bridge.
     */
    @ReactMethod
    public void setDestination(String latitudeInDegrees, String longitudeInDegrees) {
        if(mLPAWSIOTManager!=null) {
            mLPAWSIOTManager.setDestination(Double.parseDouble(latitudeInDegrees), Double.parseDouble(longitudeInDegrees));
        }
    }

    /**
     * Brings this app's own UI to the front, but only while the host is paused; the intent is
     * limited to this package, and NEW_TASK is required because it starts from the application
     * context rather than an activity.
     */
    private void showFromBackground() {
        if (!isBackground) return;
        Log.i(TAG, "show LockScreen");
        Intent intent = new Intent();
        intent.setPackage(MainApplication.instance.getPackageName());
        intent.setAction("com.zentalia.intent.action.SHOW_FROM_BACKGROUND");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MainApplication.instance.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to show UI. Could not find UI Activity");
        }
    }
    /**
     * Sends an ACTION_VIEW for url to the given package after raising the app; there is no catch,
     * so a missing handler throws ActivityNotFoundException to the caller.
     */
    @ReactMethod
    public void stopNavigation(String packageName,String url) {
        showFromBackground();
        showFromBackground();
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mReactContext.startActivity(intent);
    }

    /**
     * platform 1 selects Google Maps and platform 2 selects Waze; any other value only raises the
     * app. The Double coordinates are unboxed by the comparisons and by navigateToLatitude, so
     * null values throw NullPointerException.
     */
    @ReactMethod
    public void navigation( int platform, String address, Double latitudeInDegrees, Double longitudeInDegrees) {
        showFromBackground();
        showFromBackground();
        switch (platform) {
            case 1:
                LogUtil.error(TAG, "latitudeInDegrees = " + latitudeInDegrees + " longitudeInDegrees = " + longitudeInDegrees + "\nisAvilible = " + isAvilible(mReactContext, "com.google.android.apps.maps"));
                if (isAvilible(mReactContext, "com.google.android.apps.maps")) {
                    // Coordinates go to Maps only when at least one is non-zero; for example (0.0,
                    // 0.0) takes the address route through a web directions URL, the same route
                    // used when Maps is not installed.
                    if (latitudeInDegrees != 0 || longitudeInDegrees != 0) {
                        startNaviGoogle(latitudeInDegrees, longitudeInDegrees);
                    } else {
                        navigationPlace(address);
                    }
                } else {
                    navigationPlace(address);
                }
                break;
            case 2:
                navigateToLatitude(latitudeInDegrees, longitudeInDegrees);
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否安装目标应用
     *
     * @param packageName 目标应用安装后的包名
     */
    private static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Flag 0 asks only for basic package info; the whole list is copied and then searched with
        // an exact, case-sensitive string match.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    /**
     * The callback reports 0 for usable and 1 for missing; platform 1 always reports 0, and every
     * other platform reports 0 only if Waze has a launch intent.
     */
    @ReactMethod
    public void checkMap(int platform,Callback callback) {
        if (platform==1){
            callback.invoke(0);
        }else {
            Intent launchIntent = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.waze");
            if (launchIntent != null) {
                callback.invoke(0);
            } else {
                callback.invoke(1);
            }
        }
    }

    /**
     * URLEncoder encodes the address form-style, so "1 Main St" becomes "1+Main+St"; an https
     * ACTION_VIEW lets the system pick a handler, either the Maps app or a browser. A null address
     * makes URLEncoder throw.
     */
    private void navigationPlace(String address) {
        try {
            String url = "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(address, "utf-8") + "&travelmode=driving";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "navigationPlace " + " fail.");
        }
    }


    /**
     * Opens the Maps activity explicitly by component with a google.maps URI carrying an act
     * parameter, then hands the coordinates to the timed follow-up sequence.
     */
    private void startNaviGoogle(Double latitudeInDegrees, Double longitudeInDegrees) {
        ComponentName showMapComponentName = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.maps:?act=17")).setComponent(showMapComponentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mReactContext.getApplicationContext().startActivity(intent);
            // The follow-up is scheduled only after startActivity returns; if the launch throws,
            // the catch skips it and nothing else is queued.
            stopNavigation(showMapComponentName,latitudeInDegrees,longitudeInDegrees);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "startNaviGoogle error = " + e.getMessage());
        }
    }

    /**
     * Created on the main looper, so both delayed runnables run on the UI thread in posting-time
     * order, even when the JS bridge thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * About 2000 ms after the launch, this sends a second google.maps intent with a different act
     * value to the same component, then builds the turn-by-turn intent and passes it to
     * handleNavigation, which fires 3000 ms later. Navigation therefore starts roughly 5 s after
     * startNaviGoogle.
     */
    private void stopNavigation(final ComponentName componentName, final Double latitudeInDegrees, final Double longitudeInDegrees) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent exitIntent = new Intent();
                final Uri exitNavi = Uri.parse("google.maps:?act=9");
                exitIntent.setAction(Intent.ACTION_VIEW);
                exitIntent.setComponent(componentName);
                exitIntent.setData(exitNavi);
                exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    LogUtil.debug(TAG, "stopNavigation..." );
                    mReactContext.getApplicationContext().startActivity(exitIntent);
                    // Concatenating Double uses Double.toString, which always writes '.' as the
                    // decimal point; for example 37.4 and -122.1 give
                    // "google.navigation:q=37.4,-122.1".
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitudeInDegrees + "," + longitudeInDegrees)).setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // This is inside the try, so if the exit intent throws, the navigation intent
                    // is never scheduled.
                    handleNavigation(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error(TAG, "stopNavigation error = " + e.getMessage());
                }
            }
        }, 2000);

    }

    /**
     * Waits 3000 ms and then starts the intent; the catch keeps a failed start from crashing the
     * main thread and only logs it.
     */
    private void handleNavigation(final Intent intent) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.debug(TAG, "handleNavigation..." );
                    mReactContext.getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.error(TAG, "handleNavigation error = " + e.getMessage());
                }
            }
        }, 3000);

    }


    /**
     * A launch intent for the Waze package is used to test whether Waze is installed; when it is
     * not, the Play Store page for Waze opens instead.
     */
    private void navigateToLatitude(double latitudeInDegrees, double longitudeInDegrees) {
        Intent launchIntent = mReactContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.waze");
        if (launchIntent != null) {
            String url = "https://waze.com/ul?ll=%f,%f&navigate=yes";
            // %f writes six decimals using the device's default locale; in an English locale,
            // 52.52 and 13.405 become "ll=52.520000,13.405000".
            url = String.format(Locale.getDefault(), url, latitudeInDegrees, longitudeInDegrees);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } else {
            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            String url = "https://play.google.com/store/apps/details?id=com.waze";
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            mReactContext.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Delegates the call to the IoT manager; nothing happens when the manager could not be
     * obtained.
     */
    @ReactMethod
    public void callPhoneNumber(String phoneNumber){
        if(mLPAWSIOTManager!=null) {
            LogUtil.debug(TAG,"LPIoTActionsManagerRN"+"  callPhoneNumber: "+phoneNumber);
            mLPAWSIOTManager.callPhoneNumber(phoneNumber);
        }
    }

    /**
     * Always reports 1, whatever the real contact state.
     */
    @ReactMethod
    public void getContactStatus(Callback callback){
        callback.invoke(1);
    }

    /**
     * Always reports 1, whatever the real location state.
     */
    @ReactMethod
    public void getLocationStatus(Callback callback){
        callback.invoke(1);
    }

    /**
     * Instance field initializers run before the constructor body, so this is already non-null
     * when the constructor registers it. Each handler builds fresh bridge objects per event,
     * because a Writable map or array cannot be sent twice.
     */
    IotSubscribeCallback mIotSubscribeCallback = new IotSubscribeCallback() {
        @Override
        public void onLPAVSSetDestinationNotify(DestinationBean destinationBean) {
            final WritableNativeMap map =new WritableNativeMap();
            final WritableNativeMap coordinate =new WritableNativeMap();
            DestinationBean.CoordinateBean coordinateBean = destinationBean.getCoordinate();
            double latitude = coordinateBean.getLatitudeInDegrees();
            double longitude = coordinateBean.getLongitudeInDegrees();
            coordinate.putDouble("longitudeInDegrees",longitude);
            coordinate.putDouble("latitudeInDegrees",latitude);
            map.putMap("coordinate",coordinate);
            String singleLineDisplayAddress = destinationBean.getSingleLineDisplayAddress();
            map.putString("singleLineDisplayAddress",singleLineDisplayAddress);
            sendEvent("LPAVSSetDestinationNotify",map);
        }

        @Override
        public void onNovemberListMessageCome(final NovemberBean novemberBean) {
            // A null bean is dropped without any event; otherwise one map per place is emitted as
            // LPAVSGooglePlacesListNotify through the single-map sendEvent overload.
            if (novemberBean == null) return;
            final WritableNativeMap writableNativeMap = new WritableNativeMap();
            writableNativeMap.putString("navigateValue", novemberBean.getNavigateValue());
            final WritableNativeArray writableNativeArray = new WritableNativeArray();
            List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList = novemberBean.getPlaceList();
            for (SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean placeListBean : placeList) {
                WritableNativeMap placeListBeanMap = new WritableNativeMap();
                String placeLocation = placeListBean.getPlaceLocation();
                // TextUtils.isEmpty treats both null and "" as empty, so JS always receives a
                // string, with "0,0" standing in for a missing location.
                if (TextUtils.isEmpty(placeLocation)) {
                    placeListBeanMap.putString("placeLocation", "0,0");
                } else {
                    placeListBeanMap.putString("placeLocation", placeLocation);
                }
                placeListBeanMap.putString("duration", placeListBean.getDuration());
                placeListBeanMap.putString("distance", placeListBean.getDistance());
                placeListBeanMap.putString("placeAddress", placeListBean.getPlaceAddress());
                placeListBeanMap.putString("placeId", placeListBean.getPlaceId());
                placeListBeanMap.putString("placeName", placeListBean.getPlaceName());
                writableNativeArray.pushMap(placeListBeanMap);
            }
            writableNativeMap.putArray("placeList", writableNativeArray);
            LogUtil.debug(TAG, "placeList: " + writableNativeMap.toString());
            sendEvent(writableNativeMap);

        }

        @Override
        public void onSelected(String value) {
            LogUtil.debug(TAG,"LPIoTActionsManagerRN"+"  onSelected: "+value);
            if (TextUtils.equals("NEXT", value)) {
                sendEvent(value);
            } else if (TextUtils.equals("PREVIOUS", value)) {
                sendEvent(value);
            } else {
                sendEvent(Integer.parseInt(value));
            }

        }

        @Override
        public void onContactsListMessageCome(List<ContactBean> contactList) {
            final WritableNativeArray contacts =new WritableNativeArray();
            for(ContactBean contactBean:contactList){
                final WritableNativeMap nativeMap =new WritableNativeMap();
                nativeMap.putString("contactName",contactBean.getContactName());
                nativeMap.putString("contactPhoneNumber",contactBean.getContactPhoneNumber());
                contacts.pushMap(nativeMap);
            }
            LogUtil.debug(TAG,"callList: "+contacts.toString());
            sendEvent(contacts,"LPAVSContactsListNotify");
        }
    };


    /**
     * Every overload emits only while a Catalyst instance is active; events raised before the JS
     * bundle is running, or after teardown, are dropped rather than queued.
     */
    private void sendEvent(WritableNativeArray map, String eventName) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, map);
        }
    }

    /**
     * The only overload where the caller chooses both the event name and the map payload.
     */
    private void sendEvent( String eventName,  WritableNativeMap params) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * The event name is fixed here, so callers choose this overload only by passing a lone map.
     */
    private void sendEvent(WritableNativeMap params) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSGooglePlacesListNotify", params);
        }
    }

    /**
     * Overload resolution on an int argument picks this fixed selection event.
     */
    private void sendEvent(int value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSPlacesSelectActionNotify", value);
        }
    }
    /**
     * Overload resolution on a String argument picks this fixed paging event.
     */
    private void sendEvent(String value) {
        if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LPAVSPlacesNextPageActionNotify", value);
        }
    }


    @Override
    public void onHostResume() {
        LogUtil.debug(TAG, "onHostResume");
        // Clearing the flag stops showFromBackground from relaunching the UI while the host is
        // visible.
        isBackground = false;
    }

    @Override
    public void onHostPause() {
        LogUtil.debug(TAG, "onHostPause");
        // From now on, navigation and stopNavigation calls will first try to bring the app's UI
        // forward.
        isBackground = true;
    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * JS looks up the module by this exact string, so renaming it breaks every JS caller.
     */
    @Override
    public String getName() {
        return "LPIoTActionsManagerRN";
    }


}
