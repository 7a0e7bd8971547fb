/*
 * Drives the app under Robolectric as a device would: it builds the launcher activity, follows the
 * intent that activity starts into RDMainUnityActivity and prints which view fills the content
 * frame. Then, only when the matching system properties are set, it sends SdkMgr one bridge
 * message per non-blank line of a file and prints each reply. It can also encode a download batch
 * from a list file, start it, run the download service the batch requested and wait for the batch
 * to end. Nothing is asserted; results go to standard out.
 */
package com.mimetra.rd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.elrotec.backgrounddownload.SGBackGroundDownloadManager;
import com.elrotec.backgrounddownload.SgDownloadService;
import com.elrotec.backgrounddownload.downloader.SGBackGroundDownloadCallback;
import com.mimetra.rd.sdk.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android would, then plays the game's part: bridge messages
 * from -Dbridge=file, and a download batch from -Dcdn=urls -Dparams=json-file -Dfiles=list-file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // setup() takes the activity through create, start and resume. Robolectric records the
        // activity it starts instead of launching it, so the Unity activity is built by hand from
        // that recorded intent.
        RDMainActivity main = Robolectric.buildActivity(RDMainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        RDMainUnityActivity unity = Robolectric.buildActivity(RDMainUnityActivity.class, next).setup().get();
        // The first child of the content frame is read without a check, so the activity must have
        // set its view by the end of setup.
        ViewGroup content = unity.findViewById(android.R.id.content);
        System.out.println("in front: " + unity.getClass().getName()
                + ", content view: " + content.getChildAt(0).getClass().getName());

        String bridge = System.getProperty("bridge");
        if (bridge != null && !bridge.isEmpty()) {
            SdkMgr.GetInstance().Init(json -> System.out.println("reply: " + json));
            for (String line : Files.readAllLines(new File(bridge).toPath())) {
                if (line.trim().isEmpty())
                    continue;
                System.out.println("call: " + line);
                SdkMgr.GetInstance().OnCall(line);
                // The main looper is paused under Robolectric. Advancing it 300 ms runs what the
                // call posted or delayed, so each reply prints before the next line is sent.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        }

        String cdn = System.getProperty("cdn");
        // The CDN list is comma-separated. Once it is set, params and files must both name
        // readable files, because both are opened without a check.
        if (cdn != null && !cdn.isEmpty())
            download(unity, cdn.split(","), System.getProperty("params"), System.getProperty("files"));
    }

    /**
     * Each non-blank line of the list file reads url-path save-path size [continue]. For example
     * 'a.bin x/a.bin 3000 true' becomes length 5 and the bytes of a.bin, then length 7 and
     * x/a.bin, then 3000 as eight bytes, then a flag byte of 1.
     */
    private void download(RDMainUnityActivity unity, String[] cdnUrls, String params, String files) throws Exception {
        File persistent = new File("target/start-downloads").getAbsoluteFile();
        persistent.mkdirs();
        System.out.println("saving under " + persistent);
        // Released only by OnFinishAll, so the wait below ends when the whole batch does.
        CountDownLatch done = new CountDownLatch(1);
        SGBackGroundDownloadManager.Init(unity, cdnUrls, persistent.getPath(), new SGBackGroundDownloadCallback() {
            @Override
            public void OnFinishDownload(String requestName, int downloadState, String downloadErrorInfo) {
                System.out.println("OnFinishDownload " + requestName + " " + downloadState + " " + downloadErrorInfo);
            }

            @Override
            public void OnFinishAll(int finishedCount) {
                System.out.println("OnFinishAll " + finishedCount);
                done.countDown();
            }
        });
        // The JSON is read whole as UTF-8 and set after Init and before StartDownload, the same
        // order the manager's tests use.
        SGBackGroundDownloadManager.SetDownloadParam(new String(Files.readAllBytes(new File(params).toPath()), StandardCharsets.UTF_8));

        // The batch in the layout that DeserializeDownloadParams reads.
        List<String> lines = Files.readAllLines(new File(files).toPath());
        // Blank lines are dropped before the count is written, so the count matches the records
        // that follow.
        lines.removeIf(line -> line.trim().isEmpty());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(littleEndian(4).putInt(lines.size()).array());
        for (String line : lines) {
            // A line needs at least three whitespace-separated fields and a size that parses as a
            // long. A missing fourth field, or anything but true, encodes false.
            String[] f = line.trim().split("\\s+");
            for (String s : new String[]{f[0], f[1]}) {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.write(littleEndian(4).putInt(bytes.length).array());
                out.write(bytes);
            }
            out.write(littleEndian(8).putLong(Long.parseLong(f[2])).array());
            out.write(f.length > 3 && Boolean.parseBoolean(f[3]) ? 1 : 0);
        }
        SGBackGroundDownloadManager.StartDownload(out.toByteArray());

        // Android would start the service that StartDownload asked for.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built from the recorded intent with flags 0 and start id 1, as the manager's tests do.
        Robolectric.buildService(SgDownloadService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        System.out.println("downloading: " + SGBackGroundDownloadManager.IsDownloading()
                + ", all size " + SGBackGroundDownloadManager.GetAllDownloadSize());

        if (!done.await(10, TimeUnit.MINUTES))
            System.out.println("batch still running after 10 minutes");
        System.out.println(SGBackGroundDownloadManager.GetDebugInfo());
    }

    /**
     * Every number in the batch is little-endian. A fresh buffer sized to the value makes array()
     * return exactly its bytes.
     */
    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
