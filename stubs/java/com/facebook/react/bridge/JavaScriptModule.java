/** Stand-in for React Native's JavaScriptModule: a JS-side interface native code calls. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
