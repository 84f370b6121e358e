/** Stand-in for React Native's SoLoader: there is no native code on the JVM, so init loads nothing. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
