/** Stand-in for React Native's ViewManager: no package of this app adds a native view. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
