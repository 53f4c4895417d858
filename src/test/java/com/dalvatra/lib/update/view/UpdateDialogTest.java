/*
 * Robolectric tests drive UpdateDialog end to end against a local HTTP server. The server serves
 * 200,000 seeded random bytes at /app.apk, counts requests, and can answer another status or hold
 * the body after 1,000 bytes until release is counted down. open shows the dialog through
 * AppActivity, creates a DownloadService and maps the app's bind intent to its binder. firstClick
 * clicks confirm, then binds the controller so onBind starts the download. Listener callbacks
 * arrive on the main looper, which await idles while it polls.
 */
package com.dalvatra.lib.update.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.service.download.DownloadService;
import com.dalvatra.lib.update.R;
import com.dalvatra.lib.update.UpdateAgent;
import com.dalvatra.lib.update.model.UpdateModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    /** The README's example, as an app writes it. */
    public static class AppActivity extends Activity {
        static String url;
        static String path;

        /**
         * Utils.init comes first so that Utils.getApp, used to build the download intent, returns
         * this application.
         */
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Utils.init(getApplication());
            UpdateDialog dialog = new UpdateDialog(this);
            dialog.updateModel(new UpdateModel(url, path, "Fixes and speed-ups"));
            dialog.show();
        }
    }

    /**
     * Filled from a fixed seed in setUp, so the content is random yet the same each run; tests
     * compare it byte for byte.
     */
    private final byte[] apk = new byte[200_000];
    /**
     * The atomic and volatile fields are shared with the server's handler threads.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * One-shot; tearDown also counts it down so a stalled handler never outlives the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile int status = 200;
    private volatile boolean stall;
    private HttpServer server;
    private ServiceController<DownloadService> controller;
    private Button button;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(apk);
        // Port 0 lets the system choose a free port, which the URL below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.incrementAndGet();
            // Length -1 sends no body, so only status 200 carries the file.
            exchange.sendResponseHeaders(status, status == 200 ? apk.length : -1);
            if (status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 1,000 bytes are flushed before a possible stall, so the client can
                    // report progress of at most 1,000 while the rest is held.
                    out.write(apk, 0, 1000);
                    out.flush();
                    if (stall) {
                        release.await();
                    }
                    out.write(apk, 1000, apk.length - 1000);
                } catch (Exception ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        AppActivity.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        // Under the cache dir, matching the content URI the install intent is expected to carry.
        AppActivity.path = new File(app.getCacheDir(), "update/app.apk").getPath();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private UpdateDialog open() {
        Robolectric.buildActivity(AppActivity.class).setup();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        Intent intent = UpdateAgent.getDownloadIntent(new UpdateModel(AppActivity.url, AppActivity.path, null));
        controller = Robolectric.buildService(DownloadService.class, intent).create();
        // bindService with this intent then resolves to this controller's service binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, DownloadService.class),
                controller.get().new DownloadBinder());
        button = dialog.findViewById(R.id.update_confirm);
        return dialog;
    }

    private void firstClick() {
        button.performClick();
        // Binding runs onBind with the intent, which starts the download.
        controller.bind();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, idling the main looper each round so posted callbacks
        // run.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String buttonText() {
        return button.getText().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    @Test
    public void downloadsShowsProgressAndInstalls() throws Exception {
        UpdateDialog dialog = open();
        assertEquals("Fixes and speed-ups", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        ProgressBar progress = dialog.findViewById(R.id.download_progress);
        stall = true;
        firstClick();
        await(() -> progress.getVisibility() == View.VISIBLE && progress.getProgress() > 0);
        assertEquals(apk.length, progress.getMax());
        assertTrue(progress.getProgress() <= 1000);
        release.countDown();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(apk.length, progress.getProgress());
        assertEquals(string(R.string.download_success), buttonText());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dalvatra.lib.update.download/cache/update/app.apk", install.getData().toString());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        await(button::isEnabled);
        button.performClick();
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(1, requests.get());
    }

    @Test
    public void failedAnswerEnablesRetryThroughBoundService() throws Exception {
        status = 404;
        open();
        firstClick();
        await(() -> buttonText().equals(string(R.string.download_failed)));
        assertTrue(button.isEnabled());
        status = 200;
        button.performClick();
        await(() -> buttonText().equals(string(R.string.download_success)));
        assertEquals(2, requests.get());
    }

    @Test
    public void destroyedServiceCancelsRunningDownload() throws Exception {
        stall = true;
        UpdateDialog dialog = open();
        firstClick();
        ProgressBar progress = dialog.findViewById(R.id.download_progress);
        await(() -> progress.getProgress() > 0);
        controller.destroy();
        assertEquals(string(R.string.download_cancel), buttonText());
        assertTrue(button.isEnabled());
        release.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.download_cancel), buttonText());
    }

    @Test
    public void cachedFileSkipsDownloadWhenListenerAsks() throws Exception {
        Utils.init(app);
        File file = new File(AppActivity.path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        List<Object> calls = new ArrayList<>();
        // The proxy records each method name followed by its arguments, returning null for the
        // void callbacks.
        DownloadService.setListeners(file.getPath(), (FileDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FileDownloadListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (args != null) {
                        calls.addAll(Arrays.asList(args));
                    }
                    return method.getName().equals("isAutoCacheFile") ? true : null;
                }));
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // parseIntent is called directly instead of binding.
        service.parseIntent(UpdateAgent.getDownloadIntent(new UpdateModel(AppActivity.url, file.getPath(), null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("isAutoCacheFile", "onFileDownLoadSuccess", file), calls);
        assertEquals(0, requests.get());
    }
}
