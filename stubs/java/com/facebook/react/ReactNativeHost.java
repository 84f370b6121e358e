/**
 * Stand-in for React Native's ReactNativeHost: builds the one instance of the app (a
 * ReactApplicationContext holding every package's NativeModules) when the first ReactActivity is
 * created; the JS side (JsHost) starts empty with it. Modules are found by name with
 * {@code getReactContext().getNativeModule("Name")}.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JsHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    ReactApplicationContext createReactContext() {
        if (reactContext == null) {
            JsHost.clear();
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    context.addNativeModule(module);
                }
                reactPackage.createViewManagers(context);
            }
            context.setActive(true);
            reactContext = context;
        }
        return reactContext;
    }
}
