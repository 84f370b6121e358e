/*
 * Configures the React Native host and the voice-service manager when the process starts, and
 * holds the last render message for the player UI. onCreate runs the base class setup first and
 * stores the static instance. It then loads the device configuration list from a JSON string
 * resource, applies the client id and protocol type, and initialises SoLoader last. Other code can
 * store a render message with setRenderMessage and later turn it into a nested map with
 * buildRenderInfoMap.
 */
package com.solvovo;

import android.content.pm.PackageInfo;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.soloader.SoLoader;
import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.utils.GsonCore;
import com.solvovo.MeasureText.MeasureTextReactPackage;
import com.solvovo.idle.IdleReactPackage;
import com.solvovo.test.TestPackage;

import java.util.List;

public class MainApplication extends BaseCoreApplication implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the host loads the bundled JS instead of using a
            // development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Autolinked packages come first, and the four app packages are appended after them.
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // 添加RN组件
            packages.add(new RNModulePackage());
            // 自动休眠模式
            packages.add(new IdleReactPackage());
            //测量文本的长度
            packages.add(new MeasureTextReactPackage());
            //测试
            packages.add(new TestPackage());
            return packages;
        }


        @Override
        protected String getJSMainModuleName() {
            // The JS entry module is index, resolved from the bundle root.
            return "index";
        }

    };


    /**
     * Set in onCreate; it is null until the application has been created.
     */
    public static MainApplication instance = null;

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LPAVSManager lpavsManager = LPAVSManager.getInstance(this);
        // The JSON in the device_list string resource is parsed into a list of device
        // configurations. A TypeToken is used so the generic element type survives erasure.
        List<LPDeviceConfiguration> lpDeviceConfigurationList = GsonCore.fromModelJson(getString(R.string.device_list), new TypeToken<List<LPDeviceConfiguration>>() {
        });
        lpavsManager.setLPDeviceConfiguration(lpDeviceConfigurationList, getString(R.string.client_id));
        lpavsManager.setProtocolType(3);//协议选择
        // Debug output is enabled only when the package name, a field inherited from the base
        // class, equals the listed name ignoring case.
        boolean isDebug = "com.zentalia.smartcar".equalsIgnoreCase(mPackageName);
        lpavsManager.setSwitchDebug(isDebug);
        // The native library loader is initialised last. The second argument, false, turns off
        // native exopackage mode.
        SoLoader.init(this, false);
    }

    private LPAVSMessage renderMessage;

    public void setRenderMessage(LPAVSMessage renderMessage) {
        this.renderMessage = renderMessage;
    }

    //构建播放器渲染信息
    public WritableNativeMap buildRenderInfoMap() {
        // The method returns null when no message has been stored yet, so callers must handle a
        // null map.
        if (renderMessage == null) {
            return null;
        } else {
            // The stored message is cast to the render-player type, so any other LPAVSMessage
            // subtype throws ClassCastException.
            LPAVSRenderPlayerInfo renderPlayerInfo = (LPAVSRenderPlayerInfo) renderMessage;
            //第一层Map
            WritableNativeMap renderPlayInfoMap = new WritableNativeMap();
            //第二层Map
            WritableNativeMap payloadMap = new WritableNativeMap();
            //第三层Map
            WritableNativeMap artMap = new WritableNativeMap();
            // The result has the shape {type, payload:{header, subtitles, provider, duration,
            // art:{url,width,height}, control flags}}.
            renderPlayInfoMap.putString("type", "LPAVSRenderPlayerInfo");
            payloadMap.putString("header", renderPlayerInfo.getHeader());
            payloadMap.putString("headerSubtext1", renderPlayerInfo.getHeaderSubtext1());
            payloadMap.putString("title", renderPlayerInfo.getTitle());
            payloadMap.putString("subTitle1", renderPlayerInfo.getSubTitle1());
            payloadMap.putString("subTitle2", renderPlayerInfo.getSubTitle2());
            payloadMap.putString("provider", renderPlayerInfo.getProvider());
            payloadMap.putDouble("duration", renderPlayerInfo.getDuration());


            // The art object must be present, since a null art throws NullPointerException on
            // these three reads.
            artMap.putString("url", renderPlayerInfo.getArt().getUrl());
            artMap.putInt("width", renderPlayerInfo.getArt().getWidth());
            artMap.putInt("height", renderPlayerInfo.getArt().getHeight());

            payloadMap.putMap("art", artMap);


            payloadMap.putBoolean("previousEnabled", renderPlayerInfo.isPreviousEnabled());
            payloadMap.putBoolean("playPauseEnabled", renderPlayerInfo.isPlayPauseEnabled());
            payloadMap.putBoolean("nextEnabled", renderPlayerInfo.isNextEnabled());
            payloadMap.putBoolean("previousSelected", renderPlayerInfo.isPreviousSelected());
            payloadMap.putBoolean("playSelected", renderPlayerInfo.isPlaySelected());
            payloadMap.putBoolean("nextSelected", renderPlayerInfo.isNextSelected());

            renderPlayInfoMap.putMap("payload", payloadMap);

            System.out.println(renderPlayInfoMap.toString());
            return renderPlayInfoMap;
        }
    }

    public String getVersionName() {
        // Any failure to read package info, including NameNotFoundException, returns the fixed
        // text instead of throwing.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "No Version Name";
        }
    }

}
