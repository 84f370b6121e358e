/*
 * Registers the app's own native modules with React Native. Each new React context gets a fresh
 * instance of every module listed, including LPIotAccountRN, and no view managers.
 */
package com.solvovo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solvovo.feedback.FeedBackRNManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNModulePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // List order does not affect lookup, which goes by each module's getName. No two modules
        // here may return the same name.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LPAVSBTManagerRN(reactContext));
        modules.add(new LPAVSManagerRN(reactContext));
        modules.add(new LPAlexaAccountRN(reactContext));
        modules.add(new LPAVSPlayerRN(reactContext));
        modules.add(new FeedBackRNManager(reactContext));
        modules.add(new LPAVSOTAManagerRN(reactContext));
        modules.add(new LPIoTActionsManagerRN(reactContext));
        modules.add(new LPIotAccountRN(reactContext));
        modules.add(new LPAVSCommsManagerRN(reactContext));
        modules.add(new LPAVSPermissionsManagerRN(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom native UI components are provided.
        return Collections.emptyList();
    }
}
