/*
 * Tests SGBackGroundDownloadManager end to end against a loopback HTTP server that serves byte
 * arrays by path, honours an open-ended Range header and can stall a response partway through.
 * Each test registers files, sets parameters as JSON and starts a batch encoded in the game's
 * layout. It then reads results from the callback queue, the request log and the files written
 * under a temp directory. Init runs before every test with one CDN base, and tests needing other
 * bases call init again.
 */
package com.elrotec.backgrounddownload;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elrotec.backgrounddownload.downloader.SGBackGroundDownloadCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SGBackGroundDownloadManagerTest {
    private HttpServer mServer;
    private String mBase;
    /**
     * Bodies keyed by request path; a path not here gets a 404 with no body.
     */
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    /** The first request of a path here sends 10 bytes, then waits for the latch. */
    private final Map<String, CountDownLatch> mStalls = new ConcurrentHashMap<>();
    /**
     * Each request as its path plus any Range value, in arrival order. Server threads append while
     * the test thread reads, hence a copy-on-write list.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    /**
     * Callback events as 'name state' or 'all code', queued from whichever thread calls back so
     * next() can block for them.
     */
    private final BlockingQueue<String> mFinished = new LinkedBlockingQueue<>();
    private File mPersistent;
    private Activity mActivity;

    @Before
    public void startServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A stalled response keeps its thread, so a pool lets other requests run while one waits.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mPersistent = Files.createTempDirectory("bg").toFile();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // One CDN base, so batch url paths such as a.bin are fetched as /cdn/a.bin.
        init(mBase + "/cdn");
    }

    @After
    public void stopServer() {
        // Stalls are released first so no server thread is left waiting out its ten seconds after
        // the manager stops.
        mStalls.values().forEach(CountDownLatch::countDown);
        SGBackGroundDownloadManager.StopDownload();
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        mRequests.add(path + (range == null ? "" : " " + range));
        byte[] body = mFiles.get(path);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Strips every non-digit from the open-ended form the downloader sends, so bytes=1500-
        // starts at 1500.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // Status 206 for a range, with the remaining length: a 4000-byte body from 1500 sends 2500
        // bytes.
        exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        OutputStream out = exchange.getResponseBody();
        // Removed on use, so only the first request of a path stalls and a retry gets the whole
        // body at once.
        CountDownLatch stall = mStalls.remove(path);
        try {
            if (stall != null) {
                // Ten bytes are flushed so the client sees progress. The rest follows once the
                // latch opens or ten seconds pass.
                out.write(body, from, 10);
                out.flush();
                stall.await(10, SECONDS);
                from += 10;
            }
            out.write(body, from, body.length - from);
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
        exchange.close();
    }

    private void init(String... cdnUrls) {
        SGBackGroundDownloadManager.Init(mActivity, cdnUrls, mPersistent.getPath(), new SGBackGroundDownloadCallback() {
            @Override
            public void OnFinishDownload(String requestName, int downloadState, String downloadErrorInfo) {
                // The tests read state 0 as saved and 1 as failed. For the batch they expect 0
                // when every item succeeded, 1 after a failed item and 2 after a write error.
                mFinished.add(requestName + " " + downloadState);
            }

            @Override
            public void OnFinishAll(int finishedCount) {
                mFinished.add("all " + finishedCount);
            }
        });
    }

    /**
     * Every key is sent, in this order, because setDownloadParamStopsAtAMissingKey shows that only
     * keys before the first absent one take effect. Only the 4G switch, the timeouts and the retry
     * count vary.
     */
    private static String params(boolean allow4G, int timeoutMillis, int timeoutBytes, int maxRetryNum) {
        return String.format("{\"allow4GDownload\":%s,\"isFocus\":true,\"maxBackgroundDownloadRequestNum\":2,"
                + "\"silentIntervalTime\":0,\"silentBatchSize\":0,\"perSpeedLimit\":0,\"needSpeedLimitFileSize\":0,\"timeoutMillis\":%d,"
                + "\"timeoutBytes\":%d,\"maxRequestsPerFrame\":1,\"maxRetryNum\":%d}", allow4G, timeoutMillis, timeoutBytes, maxRetryNum);
    }

    /** A batch in the game's layout; items are (url path, save path, size, continue). */
    private static byte[] batch(Object... items) throws IOException {
        // For example, the single item (a.bin, a.bin, 100, false) encodes as 31 bytes: count 4,
        // two strings of 4 + 5, size 8 and flag 1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(items.length / 4).array());
        for (int i = 0; i < items.length; i += 4) {
            for (Object s : new Object[]{items[i], items[i + 1]}) {
                byte[] bytes = ((String) s).getBytes(StandardCharsets.UTF_8);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
                out.write(bytes);
            }
            // Sizes are passed as Integer and widened to the eight-byte field, so callers write
            // int literals.
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Integer) items[i + 2]).array());
            out.write((Boolean) items[i + 3] ? 1 : 0);
        }
        return out.toByteArray();
    }

    /**
     * Byte i is i * 31 plus the path length, so /cdn/a.bin (10 characters) starts 10, 41, 72.
     * Because bodies differ by path and offset, a misplaced range or mixed-up file fails the array
     * comparison.
     */
    private byte[] serve(String path, int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++)
            body[i] = (byte) (i * 31 + path.length());
        mFiles.put(path, body);
        return body;
    }

    private String next() throws InterruptedException {
        // Returns null after 20 seconds, so a missing event fails an assertion instead of hanging.
        return mFinished.poll(20, SECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds, then asserts once more so a late
        // success still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private byte[] saved(String path) throws IOException {
        return Files.readAllBytes(new File(mPersistent, path).toPath());
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // mobileNetworkHoldsTheQueueUnlessAllowed relies on the manager seeing this shadow state
        // both when the batch starts and after it changes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void batchDownloadsEachFileWithTheServiceNotifying() throws Exception {
        assertTrue(SGBackGroundDownloadManager.IsSupportBackGroundDownload());
        byte[] a = serve("/cdn/a.bin", 3000);
        byte[] b = serve("/cdn/d/b.bin", 5000);
        CountDownLatch stall = new CountDownLatch(1);
        mStalls.put("/cdn/a.bin", stall);
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        // a.bin stalls after its first 10 bytes while b.bin runs to the end, which fixes the order
        // of the events checked below.
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "x/a.bin", 3000, false, "d/b.bin", "b.bin", 5000, false));
        assertTrue(SGBackGroundDownloadManager.IsDownloadingByArray());
        // 3000 + 5000 declared bytes, counted as soon as the batch is accepted.
        assertEquals(8000, SGBackGroundDownloadManager.GetAllDownloadSize());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Locale locale = Locale.getDefault();
        // The notification text is fixed once the service has started, so switching the locale
        // just around creation and startCommand is enough to select the expected string.
        Locale.setDefault(Locale.TAIWAN);
        SgDownloadService service;
        try {
            service = Robolectric.buildService(SgDownloadService.class, intent).create().startCommand(0, 1).get();
        } finally {
            Locale.setDefault(locale);
        }
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(mActivity.getString(com.aldenor.android_prod.R.string.app_name), foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("後台下載運行中", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        // API 28 has no typed startForeground: the plain one must still make the service foreground.
        int sdk = Build.VERSION.SDK_INT;
        // A second instance is built from the same intent with start id 2. SDK_INT is restored in
        // finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            SgDownloadService api28 = Robolectric.buildService(SgDownloadService.class, intent).create().startCommand(0, 2).get();
            assertNotNull(shadowOf(api28).getLastForegroundNotification());
            assertEquals(0, api28.getForegroundServiceType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // 5010 is all of b.bin plus the 10 bytes a.bin sent before stalling.
        await(() -> SGBackGroundDownloadManager.GetDownloadedSize() == 5010);
        assertTrue(SGBackGroundDownloadManager.IsDownloading());
        assertTrue(SGBackGroundDownloadManager.IsDownloading("x/a.bin"));
        assertEquals("b.bin 0", next());
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 666 carries percent progress: 5010 of 8000 is 62.6, shown as 62.
        await(() -> shadowOf(nm).getNotification(666) != null && shadowOf(nm).getNotification(666).extras.getInt(Notification.EXTRA_PROGRESS) == 62);
        assertEquals(R.drawable.notification_icon, shadowOf(nm).getNotification(666).getSmallIcon().getResId());

        // Opening the latch lets a.bin finish. It is written to x/a.bin.bgTmp first, and that file
        // must be gone once x/a.bin is saved.
        stall.countDown();
        assertEquals("x/a.bin 0", next());
        assertEquals("all 0", next());
        assertArrayEquals(a, saved("x/a.bin"));
        assertArrayEquals(b, saved("b.bin"));
        assertFalse(new File(mPersistent, "x/a.bin.bgTmp").exists());
        assertFalse(SGBackGroundDownloadManager.IsDownloading());
        assertEquals(8000, SGBackGroundDownloadManager.GetDownloadedSize());
        assertTrue(SGBackGroundDownloadManager.GetDebugInfo().contains("m_DownloadedSize:[8000] m_AllDownloadSize:[8000]"));
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopDownloadStopsTheServiceAndDropsTheBatch() throws Exception {
        serve("/cdn/a.bin", 3000);
        CountDownLatch stall = new CountDownLatch(1);
        mStalls.put("/cdn/a.bin", stall);
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 3000, false));
        await(() -> SGBackGroundDownloadManager.IsDownloading("a.bin"));
        // Once stopped, the service is stopped too, and no callback of any kind arrives even when
        // the stalled response completes.
        SGBackGroundDownloadManager.StopDownload();
        assertEquals(SgDownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(SGBackGroundDownloadManager.IsDownloading());
        stall.countDown();
        assertNull(mFinished.poll(1, SECONDS));
    }

    @Test
    public void setDownloadParamStopsAtAMissingKey() {
        // maxBackgroundDownloadRequestNum is absent, so the first two keys apply.
        // maxRequestsPerFrame 9 is ignored and the counts keep 5, 100 and 5.
        SGBackGroundDownloadManager.SetDownloadParam("{\"allow4GDownload\":true,\"isFocus\":false,\"maxRequestsPerFrame\":9}");
        String info = SGBackGroundDownloadManager.GetDebugInfo();
        assertTrue(info, info.contains("m_Allow4GDownload:[true] m_IsFocus:[false]"));
        assertTrue(info, info.contains("m_MaxDownloadingCount:[5] m_MaxForceDownloadingCount:[100] m_MaxRequestsPerFrame:[5]"));
    }

    @Test
    public void mobileNetworkHoldsTheQueueUnlessAllowed() throws Exception {
        serve("/cdn/a.bin", 100);
        network(ConnectivityManager.TYPE_MOBILE);
        SGBackGroundDownloadManager.SetDownloadParam(params(false, 0, 0, 2));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 100, false));
        // With 4G not allowed on a mobile network nothing is requested. The item waits, then
        // starts without any further call once the network turns to Wi-Fi.
        assertNull(mFinished.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS));
        assertTrue(mRequests.isEmpty());
        assertTrue(SGBackGroundDownloadManager.IsWaitDownload("a.bin"));
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("a.bin 0", next());
    }

    @Test
    public void failedUrlTakesTheNextCdnUntilTheRetryBudgetIsSpent() throws Exception {
        // /dead serves nothing, so every request there gets a 404. The trailing slash on /cdn/
        // still yields /cdn/m.bin.
        init(mBase + "/dead", mBase + "/cdn/");
        serve("/cdn/a.bin", 100);
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 100, false, "m.bin", "m.bin", 10, false));
        // The two items finish in either order, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("a.bin 0", "m.bin 1")), new HashSet<>(Arrays.asList(next(), next())));
        assertEquals("all 1", next());
        mRequests.removeIf(r -> r.endsWith("a.bin"));
        // m.bin exists on neither base. With maxRetryNum 2, each base is tried twice, alternating,
        // before the item fails.
        assertEquals(Arrays.asList("/dead/m.bin", "/cdn/m.bin", "/dead/m.bin", "/cdn/m.bin"), mRequests);
    }

    @Test
    public void sizeMismatchIsFetchedAgainThenFails() throws Exception {
        // 150 bytes are served against 100 declared. The item is fetched twice, fails, and nothing
        // is left at the save path.
        serve("/cdn/a.bin", 150);
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 100, false));
        assertEquals("a.bin 1", next());
        assertEquals("all 1", next());
        assertEquals(2, mRequests.size());
        assertFalse(new File(mPersistent, "a.bin").exists());
    }

    @Test
    public void fullDiskEndsTheBatchWithCode2() throws Exception {
        serve("/cdn/a.bin", 100);
        // Writes through this link fail because /dev/full reports a full device on Linux. The
        // continue flag keeps the temp file from being deleted. The batch ends with code 2 after a
        // single request.
        Files.createSymbolicLink(new File(mPersistent, "a.bin.bgTmp").toPath(), Paths.get("/dev/full"));
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 100, true));
        assertEquals("all 2", next());
        assertEquals(1, mRequests.size());
    }

    @Test
    public void stalledDownloadIsCancelledAndStartedAgain() throws Exception {
        byte[] a = serve("/cdn/a.bin", 3000);
        mStalls.put("/cdn/a.bin", new CountDownLatch(1));
        // The timeouts are 1000 ms and 1000 bytes, with one retry. The stall holds a.bin at 10
        // bytes, the attempt is cancelled, and the second request, no longer stalled, fetches the
        // whole file with no Range.
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 1000, 1000, 1));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 3000, false));
        assertEquals("a.bin 0", next());
        assertEquals(Arrays.asList("/cdn/a.bin", "/cdn/a.bin"), mRequests);
        assertArrayEquals(a, saved("a.bin"));
    }

    @Test
    public void continueFlagResumesTheTmpFileAndItsAbsenceDeletesIt() throws Exception {
        byte[] a = serve("/cdn/a.bin", 4000);
        byte[] b = serve("/cdn/b.bin", 4000);
        // a.bin's temp file holds its true first 1500 bytes and is resumed with bytes=1500-.
        // b.bin's holds zeros; without the continue flag it is deleted and fetched whole, so the
        // zeros never reach b.bin.
        Files.write(new File(mPersistent, "a.bin.bgTmp").toPath(), Arrays.copyOf(a, 1500));
        Files.write(new File(mPersistent, "b.bin.bgTmp").toPath(), new byte[1500]);
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        SGBackGroundDownloadManager.StartDownload(batch("a.bin", "a.bin", 4000, true, "b.bin", "b.bin", 4000, false));
        // The two item events come in either order, so only the batch event is checked.
        next();
        next();
        assertEquals("all 0", next());
        assertEquals(new HashSet<>(Arrays.asList("/cdn/a.bin bytes=1500-", "/cdn/b.bin")), new HashSet<>(mRequests));
        assertArrayEquals(a, saved("a.bin"));
        assertArrayEquals(b, saved("b.bin"));
    }

    @Test
    public void forceDownloadQueuesPastTheLimitUntilWaitedFor() throws Exception {
        serve("/cdn/x.bin", 2000);
        serve("/cdn/y.bin", 700);
        serve("/cdn/z.bin", 800);
        serve("/cdn/w.bin", 900);
        CountDownLatch stall = new CountDownLatch(1);
        mStalls.put("/cdn/x.bin", stall);
        SGBackGroundDownloadManager.SetDownloadParam(params(true, 0, 0, 2));
        Object downloader = ReflectionHelpers.getStaticField(SGBackGroundDownloadManager.class, "s_BackGroudDownload");
        // The field name is used as it stands. With this limit at 0, x.bin still starts while
        // nothing else runs and y.bin waits behind it. z.bin, whose last argument is true, starts
        // at once.
        ReflectionHelpers.setField(downloader, "m_MaxForceDownloadingCount", 0);

        // A forced download that ends alone releases the downloader; the next one still reports.
        for (int i = 0; i < 2; i++) {
            SGBackGroundDownloadManager.ForceDownload("w.bin", "w.bin", 900, false, true);
            assertEquals("w.bin 0", next());
        }

        SGBackGroundDownloadManager.ForceDownload("x.bin", "x.bin", 2000, false, false);
        assertTrue(SGBackGroundDownloadManager.IsDownloading("x.bin"));
        SGBackGroundDownloadManager.ForceDownload("y.bin", "y.bin", 700, false, false);
        assertTrue(SGBackGroundDownloadManager.IsWaitDownload("y.bin"));
        assertFalse(SGBackGroundDownloadManager.IsDownloading("y.bin"));
        // Waiting on a queued item returns false and starts it; once the item has finished, the
        // same call returns true.
        assertFalse(SGBackGroundDownloadManager.WaitForCompletionHandler("y.bin"));
        assertTrue(SGBackGroundDownloadManager.IsDownloading("y.bin"));
        assertEquals("y.bin 0", next());
        assertTrue(SGBackGroundDownloadManager.WaitForCompletionHandler("y.bin"));
        assertEquals(700, SGBackGroundDownloadManager.QueryDownloadedSize("y.bin", true));

        SGBackGroundDownloadManager.ForceDownload("z.bin", "z.bin", 800, false, true);
        assertTrue(SGBackGroundDownloadManager.IsDownloading("z.bin"));
        assertEquals("z.bin 0", next());
        stall.countDown();
        assertEquals("x.bin 0", next());
        // The release after x clears the finished set; y, already fetched, stays done.
        assertNull(mFinished.poll(1, SECONDS));
        assertTrue(SGBackGroundDownloadManager.WaitForCompletionHandler("y.bin"));
    }
}
