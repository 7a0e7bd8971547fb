/*
 * Foreground service that keeps the process visible while a background download runs and shows its
 * progress as a notification. onStartCommand posts a first notification and promotes the service
 * to the foreground. onCreate starts a thread that rebuilds the notification every 500 ms, using a
 * percentage taken from the manager's static size getters, and reposts it under the same id. When
 * no download is reported or the activity reference is null, the thread calls stopSelf.
 */
package com.elrotec.backgrounddownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class SgDownloadService extends Service {

    private final String m_ChannelId = "odin_download_channel";
    private final String m_ChannelName = "Odin Background Download";
    /**
     * Both startForeground and notify use this id, so each progress update replaces the foreground
     * notification instead of adding another.
     */
    private final int m_NotifyId = 666;
    private String m_AppName;

    private Context m_Context;
    private NotificationManager m_NotificationManager;

    public SgDownloadService() {

    }

    public NotificationManager getNotificationManager()
    {
        if(m_NotificationManager == null) {
            m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once, on first use, and only from API 26, where channels
            // exist. IMPORTANCE_LOW keeps the repeated updates silent.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(m_ChannelId, m_ChannelName, NotificationManager.IMPORTANCE_LOW);
                if(m_NotificationManager != null)
                    m_NotificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return m_NotificationManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        m_Context = this;
        // Polling runs on its own thread so the sleep does not block the main thread, which runs
        // the service callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (SGBackGroundDownloadManager.IsDownloading() && SGBackGroundDownloadManager.s_UnityMainActivity != null) {
                        // The percentage uses integer arithmetic and multiplies before dividing:
                        // 30 MB of 120 MB gives 31457280*100/125829120 = 25.
                        int progress = (int) (SGBackGroundDownloadManager.GetDownloadedSize() * 100 / SGBackGroundDownloadManager.GetAllDownloadSize());

                        // Tapping the notification reopens the activity through its launch intent;
                        // from API 31 a pending intent must declare its mutability.
                        PendingIntent i = PendingIntent.getActivity(m_Context, 0, SGBackGroundDownloadManager.s_UnityMainActivity.getIntent(), PendingIntent.FLAG_IMMUTABLE);
                        Notification notification = new NotificationCompat.Builder(m_Context, m_ChannelId)
                                .setContentTitle(getAppName())
                                .setContentText(GetContentText())
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentIntent(i)
                                .setAutoCancel(true)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setProgress(100, progress, false)
                                .build();

                        getNotificationManager().notify(m_NotifyId, notification);
                        Thread.sleep(500);
                    }

                    // This is reached once downloading ends or the activity is gone, so the
                    // service stops itself after its last update.
                    stopSelf();
                }
                catch(InterruptedException e)
                {
                    Logger.e("[SgDownloadService](onCreate) Exception:" + e);
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the activity there is no intent for the notification, so the service is not
        // promoted to the foreground.
        if(SGBackGroundDownloadManager.s_UnityMainActivity != null) {
            try {
                getNotificationManager();

                PendingIntent i = PendingIntent.getActivity(this, 0, SGBackGroundDownloadManager.s_UnityMainActivity.getIntent(), PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new NotificationCompat.Builder(this, m_ChannelId)
                        .setContentTitle(getAppName())
                        .setContentText(GetContentText())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentIntent(i)
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .build();

                // Declares the data-sync foreground type, through the overload that exists from Q;
                // earlier versions take the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(m_NotifyId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(m_NotifyId, notification);
                }
            }
            catch (NoSuchMethodError e)
            {
                // A missing framework method raises an Error, which the Exception handler below
                // would not catch, so it is caught separately.
                Logger.e("[SgDownloadService](onStartCommand) NoSuchMethodError:" + e);
            }
            catch(Exception e)
            {
                Logger.e("[SgDownloadService](onStartCommand) Exception:" + e);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the polling thread.
        return START_STICKY;
    }

    private String getAppName()
    {
        // The label is looked up once and cached. From API 33 the overload taking
        // ApplicationInfoFlags is used, and older versions take an int.
        if(m_AppName == null) {
            PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.ApplicationInfoFlags.of(0));
                }
                else
                {
                    applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            m_AppName = (String) pm.getApplicationLabel(applicationInfo);
        }
        return m_AppName;
    }

    private String GetContentText()
    {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // Simplified text is used for mainland China and Singapore, traditional text for Taiwan,
        // Hong Kong and Macau. Every other locale, including other Chinese regions, falls back to
        // English.
        if("zh".equals(lang))
        {
            if("CN".equals(country) || "SG".equals(country))
                return "后台下载运行中";
            else if("TW".equals(country) || "HK".equals(country) || "MO".equals(country))
                return "後台下載運行中";
        }

        return "Background Downloading.";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is controlled only through start and stop
        // intents.
        return null;
    }
}
