/*
 * React Native module registered under the name LPAVSManagerRN; it declares no methods for
 * JavaScript, so the bridge sees only its name.
 */
package com.solvovo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class LPAVSManagerRN extends ReactContextBaseJavaModule {

    public LPAVSManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LPAVSManagerRN";
    }
}
