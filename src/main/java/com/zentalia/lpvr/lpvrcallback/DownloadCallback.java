/*
 * Only onProgress has a default, which is empty, so overriding it is optional.
 */
package com.zentalia.lpvr.lpvrcallback;

public abstract class DownloadCallback {
    public abstract void onSuccess(String filePath);

    public void onProgress(float progress) {
    }

    public abstract void onFail(Exception e);
}
