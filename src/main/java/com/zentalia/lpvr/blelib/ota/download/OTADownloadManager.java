/*
 * Keeps firmware downloads in app-private storage, together with a JSON map of OtaEntity records
 * keyed by project. download runs on a pooled thread. It turns each non-empty firmware URL into a
 * file under ota/{project}/ with getFilePath and streams each one through fetch. Only when every
 * file succeeds does it mark the entity downloaded and persist it with saveOtaEntity. The map is
 * loaded lazily from notepad.json and rewritten in full after each put or remove, under the
 * instance lock, so memory and file change together.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Firmware files under files/ota/{project}/ and the notepad of downloaded updates (files/ota/notepad.json).
 */
public class OTADownloadManager {
    private static final String TAG = "OTADownloadManager";
    /**
     * getInstance replaces this when a different application context arrives; the new instance
     * rereads the notepad from disk on first use.
     */
    private static OTADownloadManager instance;
    private final Context context;
    private final File root;
    private final File notepadFile;
    /**
     * Null until the first getOtaLocalNotepad call. writeNotepad serialises this field directly,
     * so saveOtaEntity and removeOtaEntity load it before writing.
     */
    private HashMap<String, OtaEntity> otaLocalNotepad;
    /**
     * One client per manager, shared by every fetch.
     */
    private final OkHttpClient client = new OkHttpClient();

    private OTADownloadManager(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "ota");
        notepadFile = new File(root, "notepad.json");
    }

    public static synchronized OTADownloadManager getInstance(Context context) {
        // The constructor stores the application context, so calls made from any Activity of the
        // same app compare equal by reference and reuse one instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OTADownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized HashMap<String, OtaEntity> getOtaLocalNotepad() {
        if (otaLocalNotepad == null) {
            HashMap<String, OtaEntity> saved = null;
            try {
                if (notepadFile.exists()) {
                    // The whole file is read as UTF-8 and parsed as a project-to-entity map.
                    saved = GsonCore.fromModelJson(new String(Files.readAllBytes(notepadFile.toPath()), StandardCharsets.UTF_8),
                            new TypeToken<HashMap<String, OtaEntity>>() {
                            });
                }
            } catch (IOException e) {
                LogUtil.error(TAG, "read notepad error = " + e.getMessage());
            }
            // A missing file, a read error or a null parse result all leave an empty map, so
            // callers never see null.
            otaLocalNotepad = saved != null ? saved : new HashMap<>();
        }
        return otaLocalNotepad;
    }

    public synchronized void saveOtaEntity(OtaEntity otaEntity) {
        // Keyed by project, so a second entity for the same project replaces the first.
        getOtaLocalNotepad().put(otaEntity.getProject(), otaEntity);
        writeNotepad();
    }

    public synchronized void removeOtaEntity(OtaEntity otaEntity) {
        getOtaLocalNotepad().remove(otaEntity.getProject());
        writeNotepad();
    }

    private void writeNotepad() {
        // The directory may not exist before the first save. Files.write creates or truncates the
        // file, and on failure the change survives only in memory.
        root.mkdirs();
        try {
            Files.write(notepadFile.toPath(), GsonCore.toJson(otaLocalNotepad).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.error(TAG, "write notepad error = " + e.getMessage());
        }
    }

    public void clearProjectFiles(String project) {
        // String.valueOf gives a null project the same "null" folder that getFilePath and download
        // use. Only direct children are deleted, and the folder itself stays. listFiles returns
        // null when the folder is absent.
        File[] files = new File(root, String.valueOf(project)).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public String getFilePath(String project, String firmwareUrl) {
        if (TextUtils.isEmpty(firmwareUrl)) {
            return "";
        }
        String name = firmwareUrl.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        return new File(new File(root, String.valueOf(project)), name).getAbsolutePath();
    }

    /**
     * Fetches every firmware URL of the entity in turn; progress runs 0..1 over all files.
     */
    public void download(OtaEntity otaEntity, DownloadCallback callback) {
        // Network and disk work stay off the caller's thread, and every callback fires on the pool
        // thread.
        ThreadPoolUtil.getInstance().getCachedThread().execute(() -> {
            // Null and empty URLs are dropped so that index and count cover real downloads only.
            // With no URLs at all, the loop is skipped and the entity is still marked successful.
            List<String> urls = new ArrayList<>();
            if (otaEntity.getFirmwareUrl() != null) {
                for (String url : otaEntity.getFirmwareUrl()) {
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                    }
                }
            }
            try {
                for (int i = 0; i < urls.size(); i++) {
                    // Files are fetched one after another. The first failure stops the rest, and
                    // files already finished stay on disk.
                    fetch(urls.get(i), new File(getFilePath(otaEntity.getProject(), urls.get(i))), i, urls.size(), callback);
                }
            } catch (IOException e) {
                callback.onFail(e);
                // Returning here keeps a failed download from being marked successful or saved.
                return;
            }
            // The flag is set on the caller's object, which is then the one stored in the notepad.
            otaEntity.setDownloadSuccess(true);
            saveOtaEntity(otaEntity);
            // Success reports the project folder, not a single file.
            callback.onSuccess(new File(root, String.valueOf(otaEntity.getProject())).getAbsolutePath());
        });
    }

    private void fetch(String url, File file, int index, int count, DownloadCallback callback) throws IOException {
        // Creates ota/{project}/ before the output stream opens there.
        file.getParentFile().mkdirs();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body goes through the catch below, which removes the
            // target file.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("download " + url + " code = " + response.code());
            }
            // contentLength is -1 when the size is unknown, and then no progress is reported for
            // this file.
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Progress spans all files. For example, the second of three files (index
                        // 1) at 512 of 1024 bytes gives (1 + 0.5) / 3 = 0.5. The float cast
                        // prevents integer division.
                        callback.onProgress((index + (float) done / total) / count);
                    }
                }
            }
        } catch (IOException e) {
            // Drops the partial file so a truncated download is not left at the expected path,
            // then rethrows so download calls onFail.
            file.delete();
            throw e;
        }
    }
}
