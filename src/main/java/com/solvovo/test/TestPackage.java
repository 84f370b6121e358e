/*
 * Registers LPBTOTATestRN with React Native and adds no views.
 */
package com.solvovo.test;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class TestPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new module, which also replaces the static instance that OtaAutoTester
    // reaches.
    return Arrays.<NativeModule>asList(new LPBTOTATestRN(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No custom views are provided.
    return Arrays.asList();
  }
}
