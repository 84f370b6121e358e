/** Stand-in for React Native's autolinked PackageList: the ReactPackages of the npm packages (react-native-splash-screen). */
package com.facebook.react;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        packages.add(new SplashScreenReactPackage());
        return packages;
    }
}
