/*
 * Downloads a URL into a file on an I/O thread for a listener registered per target path via
 * setListeners. Binding runs parseIntent, which reads the URL and path extras and subscribes on
 * the main thread. It keeps each subscription in downloads until completion or error. onDestroy
 * unsubscribes those still running and reports cancel.
 */
package com.dalvatra.lib.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalvatra.lib.net.callback.FileDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DownloadService extends Service {
    public static final String EXTRA_URL = "download_url";
    public static final String EXTRA_PATH = "download_path";
    /**
     * Static, so registrations outlive service instances, and they are never removed here. A
     * listener must be registered for the path before parseIntent runs, because parseIntent uses
     * it without a null check.
     */
    private static final Map<String, FileDownloadListener> LISTENERS = new HashMap<>();
    /**
     * Running downloads of this instance, keyed by path; a later download to the same path
     * replaces the entry.
     */
    private final Map<String, Subscription> downloads = new HashMap<>();

    public static void setListeners(String path, FileDownloadListener listener) {
        LISTENERS.put(path, listener);
    }

    public IBinder onBind(Intent intent) {
        parseIntent(intent);
        return new DownloadBinder();
    }

    public void parseIntent(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final FileDownloadListener listener = LISTENERS.get(path);
        // If the listener allows caching and the file exists, the stream is empty: no request, no
        // start marker, only onCompleted and so success with the existing file.
        final File file = new File(path);
        // an item of length 0 starts the download, {current, total} is its progress, {total, total, 1} its end
        Observable<long[]> progress = listener.isAutoCacheFile() && file.exists() ? Observable.<long[]>empty()
                : Observable.create(new Observable.OnSubscribe<long[]>() {
            public void call(Subscriber<? super long[]> subscriber) {
                try {
                    download(url, file, subscriber);
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).onBackpressureLatest().startWith(new long[0]);
        // observeOn puts every callback on the main thread. With onBackpressureLatest before it, a
        // busy main thread may skip progress items, but it gets the newest, and the final one
        // arrives last.
        this.downloads.put(path, progress.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<long[]>() {
            public void onNext(long[] item) {
                if (item.length == 0) {
                    listener.onFileDownLoadStart();
                } else {
                    listener.onProgress(item[0], item[1], item.length == 3);
                }
            }

            public void onCompleted() {
                // Removed before the callback, so a later onDestroy neither unsubscribes nor
                // cancels a finished download.
                DownloadService.this.downloads.remove(path);
                listener.onFileDownLoadSuccess(file);
            }

            public void onError(Throwable throwable) {
                DownloadService.this.downloads.remove(path);
                listener.onFileDownLoadFailed(throwable);
            }
        }));
    }

    private static void download(String url, File file, Subscriber<? super long[]> subscriber) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any non-2xx status fails; for example 404 gives 404 / 100 = 4.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server sends no length, so progress totals can be -1.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Unsubscribing stops the copy between 8 KB reads.
                for (int read; !subscriber.isUnsubscribed() && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    current += read;
                    subscriber.onNext(new long[]{current, total});
                }
            }
            // The done item reports the bytes actually read as both values.
            subscriber.onNext(new long[]{current, current, 1});
            subscriber.onCompleted();
        } finally {
            connection.disconnect();
        }
    }

    public void onDestroy() {
        for (Map.Entry<String, Subscription> download : this.downloads.entrySet()) {
            download.getValue().unsubscribe();
            LISTENERS.get(download.getKey()).onFileDownLoadCancel();
        }
        this.downloads.clear();
        super.onDestroy();
    }

    /**
     * Gives bound clients the service object itself.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
