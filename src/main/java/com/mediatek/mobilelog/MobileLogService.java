/*
 * Runs a foreground Android service that drives the "mobilelogd" daemon through an MlConnection.
 * It decides when to start logging, copy logs or stop, based on the configured log path (phone or
 * SD card), free space and system broadcasts. onStartCommand records the start type and posts
 * MSG_INIT. All later work runs as messages on mHandler: init connects with retries, reads the
 * settings and then dispatches MSG_START, MSG_SD, MSG_IPO_BOOT or an SD timeout. Four receivers
 * registered in onCreate turn media, low-storage, CommonUI stop and IPO shutdown broadcasts into
 * messages on the same handler, and they share flags such as sdMounted, shouldcpy and
 * isIpoShutdown with it. Persistent state (boot option, status, log size, path type) is a
 * Properties file that is reloaded and saved through LogSettings at each change.
 */
package com.mediatek.mobilelog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Time;

import com.mediatek.xlog.Xlog;

import java.io.File;
import java.util.Properties;

/**
 * Message handling is live only between onCreate and onDestroy, because the handler drops every
 * message while sSelf is null.
 */
public class MobileLogService extends Service {

    private static final String TAG = "MobileLog_Service";
    private NotificationManager mNM;
    /**
     * Last status written by updateServiceStatus, so that a repeated call with the same value
     * skips the settings write and the notification.
     */
    private boolean mStatusOn = false;
    private LogSettings mLogSettings = null;
    /**
     * Directory handed to LogSettings in onCreate. Every loadConfig and saveConfig below reads or
     * writes the settings stored there.
     */
    private String mLogSettingsPath = "/data/data/com.mediatek.mobilelog/files";
    /**
     * The tags below are property keys in the settings file. The boot option holds the strings
     * "true" or "false", and the status holds "service_running" or "service_stopped".
     */
    private String mServiceBootOptionTag = "service_boot_option";
    private String mServiceOnBootEnabled = "true";
    private String mServiceOnBootDisabled = "false";
    private String mServiceStatusTag = "service_status";
    private String mServiceRunning = "service_running";
    private String mServiceStopped = "service_stopped";
    private String mLogSizeTag = "log_size";
    private String mLogPathTag = "log_path";
    /**
     * Only the value "sdcard" selects the SD card. A missing key or any other value is treated as
     * the phone.
     */
    private String mLogPathTypeTag = "log_path_type";
    private String mLogPathTypePhone = "phone";
    private String mLogPathTypeSdCard = "sdcard";
    /**
     * Defaults to the BOOT type and is overwritten by the "com.mediatek.Service.type" extra of
     * every non-null start intent. MSG_INIT branches on it.
     */
    private String mServiceStartType = "com.mediatek.Service.BOOT";
    /**
     * One-shot flag set when a BOOT or IPO start finds the SD card unmounted. The next accepted
     * MOUNTED broadcast clears it after queuing MSG_SD or MSG_IPO_BOOT.
     */
    private Boolean shouldcpy = false;
    /**
     * Set by every IPO receiver callback. Cleared by a null restart intent, a boot-up start and
     * MSG_IPO_BOOT. While it is set, SD removal does not stop the service and a mount leads to
     * IPO_BOOT instead of copy.
     */
    private Boolean isIpoShutdown = false;
    private Boolean isIpoBootUp = false;
    /**
     * Milliseconds (40 s) that a BOOT or IPO start waits for the card to mount before
     * MSG_SD_TIMEOUT reports that there is no SD card.
     */
    private final static int SD_TIMEOUT = 40000;
    /**
     * Holds the boot-up extra as a string. A missing extra becomes "false", and only "true" has an
     * effect.
     */
    private String isBootup = "false";
    /**
     * Replaced by readConfig with a system property. It is used for the volume state, the StatFs
     * free-space reads and matching media broadcasts to the card being logged to.
     */
    private String mLogPath = "/mnt/sdcard";
    private String mLogPathType = "phone";
    /**
     * Log size in MB, from the settings file (default 300). It is compared with the free MB on the
     * log volume before start and copy.
     */
    private int mLogSize = 0;
    /**
     * Recomputed only in the storage receiver. Until the first storage broadcast it stays false,
     * so the SD receiver treats logging as going to the card.
     */
    private boolean curWriteToPhone = false;

    /**
     * Non-null between onCreate and onDestroy. The handler uses it as its "service alive" check.
     */
    protected static MobileLogService sSelf = null;
    /**
     * Null until a connect succeeds, and set to null again by MSG_DIE or by exhausted init
     * retries.
     */
    private MlConnection mMlConnection = null;
    /**
     * While true, every MSG_CHECK schedules the next one 5 s later. Clearing it, or removing
     * MSG_CHECK, ends the polling.
     */
    private boolean mNeedCheck = false;

    /**
     * Reply broadcast to CommonUI. onCreate adds its From/To/Command extras once, and each send
     * overwrites "Return" with the current result.
     */
    private Intent itCommonUI = new Intent("com.mediatek.syslogger.action");
    private IntentFilter mIntentFilterSDCard,
                         mIntentFilterStorage,
                         mIntentFilterCommonUI,
                         mIntentFilterIPO;
    /**
     * Whether the volume at mLogPath was last seen mounted. MSG_SD_TIMEOUT reads it to decide
     * whether to report a missing card.
     */
    private boolean sdMounted = false;
    private StorageManager exStorageManager = null;

    /**
     * Message codes for mHandler. Only MSG_INIT uses arg1 and obj, to carry the retries left and
     * the connection being retried.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_CHECK = 1;
    private static final int MSG_CONN_FAIL = 2;
    private static final int MSG_DIE = 3;
    private static final int MSG_ALIVE = 4;
    private static final int MSG_STOP = 5;
    private static final int MSG_LOW = 6;
    private static final int MSG_SD = 7;
    private static final int MSG_IPO_BOOT = 9;
    private static final int MSG_IPO_SHUTDOWN = 10;
    private static final int MSG_START = 12;
    private static final int MSG_SD_TIMEOUT = 13;
    public static final int MAX_LOG_SIZE = 1024;
    /**
     * Actions broadcast with a "msg" text extra when logging stops for low internal storage
     * (MSG_LOW) or after a daemon MSG_DIE.
     */
    public static final String LOW_STORAGE = "com.mediatek.mobilelog.LOW_STORAGE";
    public static final String SDCARD_DAMAGE = "com.mediatek.mobilelog.SDCARD_DAMAGE";
    public static final String SDCARD_ALMOST_FULL = "com.mediatek.mobilelog.SDCARD_ALMOST_FULL";
    public static final String EXTRA_LOGPATH =
        "com.mediatek.mobilelog.LOGPATH";
    public static final String EXTRA_LOGPATHTYPE =
        "com.mediatek.mobilelog.LOGPATHTYPE";
    public static final String EXTRA_FILESIZE = "com.mediatek.mobilelog.LOGSIZE";
    public static final String EXTRA_Device_Bootup = "com.mediatek.mobilelog.DEVICEBOOTUP";
    public static final String EXTRA_COMMON_UI = "com.meidatek.syslogger.action";
    static final String SERVICE_START_ACTION = "com.mediatek.mobilelog.MobileLogService";
    /**
     * Reacts to media events for the log volume only: removal stops SD logging, and a mount starts
     * a copy or IPO boot that was deferred by MSG_INIT.
     */
    private BroadcastReceiver mIntentReceiverSDCard =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                Xlog.d(TAG, "receive intent: " + action);

                final String SD_PATH;
                // A broadcast without a StorageVolume extra is only logged and otherwise ignored.
                StorageVolume sv = (StorageVolume) intent.getExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
                if (sv == null) {
                    Xlog.e(TAG, "StorageVolume is null!");
                } else {
                    SD_PATH = sv.getPath();

                    // When the volume has no path the match check is skipped, and the event is
                    // handled as if it were for mLogPath.
                    if (SD_PATH == null) {
                        Xlog.e(TAG, "Can not get sdcard path!");
                    } else {
                        // Events from other volumes are dropped. For example, a mount of
                        // "/mnt/sdcard2" is ignored while mLogPath is "/mnt/sdcard".
                        if (!SD_PATH.equals(mLogPath)) {
                            Xlog.d(TAG, "Ignore intent: The intent is sent by "
                                        + SD_PATH + ", and current write to " + mLogPath);
                            return;
                        }
                    }

                    // ACTION_MEDIA_UNMOUNTED is in the filter but matches neither branch, so for
                    // that action the receiver only logs.
                    if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equals(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        Xlog.d(TAG, "runtime receive " + intent.getAction());
                        sdMounted = false;
                        // Removal stops the service only when logging goes to the card and no IPO
                        // shutdown is in progress. Otherwise sdMounted is simply cleared.
                        if ((!curWriteToPhone) && (!isIpoShutdown)) {
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(MSG_STOP);
                            } else {
                                Xlog.e(TAG, "handler == null");
                            }
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        Xlog.d(TAG, "runtime receive " + intent.getAction());
                        // Wait until the volume reports mounted: look again in 100 ms rather than
                        // hold the main thread.
                        if (!"mounted".equals(exStorageManager.getVolumeState(mLogPath))) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-runs the whole receiver with the same intent, so the path
                                    // match and mount check repeat every 100 ms until the state
                                    // reads "mounted".
                                    onReceive(context, intent);
                                }
                            }, 100);
                            return;
                        }
                        Xlog.d(TAG, "SDCARD:" + mLogPath
                                    + " has ready!");
                        sdMounted = true;
                        if (mHandler != null) {
                            // Cancels the pending 40 s timeout, so a card that arrives late is not
                            // reported as missing.
                            mHandler.removeMessages(MSG_SD_TIMEOUT);
                        }

                        // Mounts that arrive while logging goes to the phone, or when no start was
                        // deferred (shouldcpy false), change only sdMounted.
                        if (!curWriteToPhone) {
                            if (!isIpoShutdown) {
                                if (mHandler != null) {
                                    // In normal running a deferred BOOT start turns into a copy
                                    // via MSG_SD. After an IPO shutdown the same mount turns into
                                    // MSG_IPO_BOOT instead.
                                    if (true == shouldcpy) {
                                        mHandler.sendEmptyMessage(MSG_SD);
                                        shouldcpy = false;
                                    }
                                } else {
                                    Xlog.e(TAG, "handler == null");
                                }

                            } else if (true == shouldcpy) {
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessage(MSG_IPO_BOOT);
                                    shouldcpy = false;
                                } else {
                                    Xlog.e(TAG, "handler == null");
                                }
                            }
                        }
                    }
                }
            }
        };

    /**
     * Re-reads the path type from the settings on each storage broadcast. ACTION_DEVICE_STORAGE_OK
     * only refreshes curWriteToPhone.
     */
    private BroadcastReceiver mIntentReceiverStorage =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Xlog.d(TAG, "runtime receive intent: " + action);
                Properties prop = mLogSettings.loadConfig();
                if (prop.getProperty(mLogPathTypeTag, mLogPathTypePhone).equals(mLogPathTypeSdCard)) {
                    curWriteToPhone = false;
                } else {
                    curWriteToPhone = true;
                }

                if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
                    Xlog.i(TAG, "Low Storage!");
                    // The low-storage notification is shown whichever target is in use, but only
                    // phone logging is stopped below.
                    showNotification(android.R.drawable.star_on, Utils.NM_STATUS_LOWNAND);
                    if (curWriteToPhone) {
                        Xlog.d(TAG, "Currnet write to phone!");
                    } else {
                        Xlog.d(TAG, "Currnet write to sdcard!");
                    }
                    // Internal low storage ends logging only when logs go to the phone. SD logging
                    // keeps running.
                    if (curWriteToPhone) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MSG_LOW);
                        } else {
                            Xlog.e(TAG, "handler == null");
                        }
                    }
                }
            }
        };

    /**
     * Handles a CommonUI "Stop" request addressed to MobileLog. The service's own itCommonUI
     * broadcasts use the same action but carry From "MobileLog", so the sender check ignores them.
     */
    private BroadcastReceiver mIntentReceiverCommonUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Xlog.d(TAG, "mIntentReceiverCommonUI receive " + intent);
            String from;
            String to;
            String command;
            if (intent.getAction().equals("com.mediatek.syslogger.action")) {
                from = intent.getStringExtra("From");
                to = intent.getStringExtra("To");
                command = intent.getStringExtra("Command");
                if (from != null && to != null && command != null) {
                    // The acknowledgement is sent first. MSG_STOP is only queued, so the
                    // boot-disabled setting below is saved before the stop runs, and the service
                    // will not auto-start on the next boot.
                    if (from.equals("CommonUI") && to.equals("MobileLog") && command.equals("Stop")) {
                        Intent it = new Intent("com.mediatek.syslogger.action");
                        it.putExtra("From", "MobileLog");
                        it.putExtra("To", "CommonUI");
                        it.putExtra("Command", "Stop");
                        it.putExtra("Return", "Normal");
                        sendBroadcast(it);

                        mHandler.sendEmptyMessage(MSG_STOP);

                        Properties prop = mLogSettings.loadConfig();
                        prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
                        prop.put(mServiceStatusTag, mServiceStopped);
                        mLogSettings.saveConfig(prop);
                    }
                }
            }
        }
    };

    /**
     * Only the IPO shutdown action is registered here. The flag set at the end therefore marks
     * every callback as an IPO shutdown.
     */
    private BroadcastReceiver mIntentReceiverIPO = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
             Xlog.d(TAG, "runtime mIntentReceiverIPO intent: "
             + action);
            /* Received IPO_SHUTDOWN intent */
            if (action.equals("android.intent.action.ACTION_SHUTDOWN_IPO")) {
                Xlog.d(TAG, "IPO_SHUTDOWN!");
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_IPO_SHUTDOWN);
                } else {
                    Xlog.e(TAG, "handler == null");
                }
            }
            // Set even when the handler is null, so media removal is ignored from this point on.
            isIpoShutdown = true;
        }
    };

    /**
     * Created in a field initializer without a Looper, so it binds to the looper of the thread
     * that constructs the service. All start, stop and polling logic runs serially here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after onDestroy (sSelf null) are logged and dropped, so no
            // command is sent for a destroyed service.
            if (null == sSelf) {
                Xlog.d(TAG, String.format("Unhandle message %d\n", msg.what));
                super.handleMessage(msg);
                return;
            }

            switch (msg.what) {
            case MSG_INIT: {
                // A failed try comes back as MSG_INIT a second later, with the tries left in arg1
                // and its connection in obj, so the main thread never sleeps.
                int retrynum = (msg.obj == null) ? 8 : msg.arg1;
                // When a connection already exists (for example a repeated onStartCommand), no
                // connect is tried and retrynum stays at 8, so the settings path below runs at
                // once.
                if (mMlConnection == null) {
                    MlConnection connection = (msg.obj == null)
                            ? new MlConnection("mobilelogd", mHandler) : (MlConnection) msg.obj;
                    try {
                        if (connection.connect()) {
                            mMlConnection = connection;
                        } else {
                            Xlog.e(TAG, "Connection retry");
                            retrynum = retrynum - 1;
                            // Eight tries in all. The first MSG_INIT gives 8, and each failure
                            // decrements it and reposts after 1000 ms: 7, 6, … 1. The eighth
                            // failure reaches 0 and falls through to the give-up branch.
                            if (retrynum != 0) {
                                mHandler.sendMessageDelayed(
                                        mHandler.obtainMessage(MSG_INIT, retrynum, 0, connection), 1000);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Xlog.e(TAG, "thread " + ex.toString());
                    }
                }

                Properties prop = mLogSettings.loadConfig();

                // When the retries are used up, the boot option is switched off (if it was on) so
                // the next boot does not retry, and CommonUI receives "DaemonUnable".
                if (retrynum == 0) {
                    mMlConnection = null;
                    if (prop.getProperty(mServiceBootOptionTag, mServiceOnBootEnabled)
                                        .equals(mServiceOnBootEnabled)) {
                        prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
                        prop.put(mServiceStatusTag, mServiceStopped);
                        mLogSettings.saveConfig(prop);
                    }
                    Xlog.e(TAG, "Unable connect to mobilelogD, exit");
                    itCommonUI.putExtra("Return", "DaemonUnable");
                    sendBroadcast(itCommonUI);
                    Xlog.d(TAG, "send intent to commonUI: Connect to Daemon error!");
                } else {

                    // Refreshes mLogSize and mLogPath before the volume check, so the state
                    // checked below is for the currently configured path.
                    readConfig();

                    if (prop.getProperty(mLogPathTypeTag, mLogPathTypePhone)
                            .equals(mLogPathTypeSdCard)) {
                        // With a mounted card, the start type picks the action: CommonUI, normal
                        // and sdmounted starts log at once, BOOT sends a copy, and IPO sends
                        // IPO_BOOT.
                        if ("mounted".equals(exStorageManager.getVolumeState(mLogPath))) {
                            sdMounted = true;
                            if (mServiceStartType.equals("com.mediatek.Service.commonUI")
                             || mServiceStartType.equals("com.mediatek.Service.normal")
                             || mServiceStartType.equals("com.mediatek.Service.sdmounted")) {
                                mHandler.sendEmptyMessage(MSG_START);

                            } else if (mServiceStartType.equals("com.mediatek.Service.BOOT")) {
                                mHandler.sendEmptyMessage(MSG_SD);
                            } else if (mServiceStartType.equals("com.mediatek.Service.IPO")) {
                                mHandler.sendEmptyMessage(MSG_IPO_BOOT);
                            }
                        }

                        else {
                            // With no card, a CommonUI start fails at once with "NoSDCard". BOOT
                            // and IPO starts arm shouldcpy and wait up to SD_TIMEOUT for the mount
                            // receiver. Normal and sdmounted starts do nothing here.
                            if (mServiceStartType.equals("com.mediatek.Service.commonUI")) {
                                Xlog.i(TAG, "Start from CommonUI:No sdcard!");
                                itCommonUI.putExtra("Return", "NoSDCard");
                                sendBroadcast(itCommonUI);
                                mHandler.sendEmptyMessage(MSG_STOP);
                            } else if (mServiceStartType.equals("com.mediatek.Service.BOOT")) {
                                Xlog.i(
                                    TAG,
                                    "Start from BOOT_COMPLETE: start timeout count!");
                                shouldcpy = true;
                                mHandler.sendMessageDelayed(mHandler
                                    .obtainMessage(MSG_SD_TIMEOUT), SD_TIMEOUT);
                            } else if (mServiceStartType.equals("com.mediatek.Service.IPO")) {
                                Xlog.i(TAG, "Start from IPO: start timeout count!");
                                shouldcpy = true;
                                mHandler.sendMessageDelayed(mHandler .
                                    obtainMessage(MSG_SD_TIMEOUT), SD_TIMEOUT);
                            }
                        }
                    } else {
                        // Log path is the phone, start right away
                        mHandler.sendEmptyMessage(MSG_START);
                    }

                    // Runs after every successful init, for either path type, to warn when
                    // internal storage is below the low level.
                    checkMobileLogStatus();
                }

                break;
            }

            case MSG_START:
                // Free space is always measured on the volume at mLogPath, also for phone logging.
                // An unmounted volume counts as 0 MB and fails the check below.
                long availableSize = getAvailableExternalMemorySize();
                Xlog.d(TAG,
                        "LogSize is " + String.valueOf(mLogSize)
                                + "MB and Current available externalMemory is "
                                + String.valueOf(availableSize) + "MB!");
                // Both sides are in MB. With mLogSize 300, logging starts only if more than 300 +
                // Utils.RESERVE_SIZE MB is free; exactly equal counts as full.
                if ((mLogSize + Utils.RESERVE_SIZE) >= availableSize) {
                    Xlog.d(TAG, "SDcard is full!");
                    Xlog.i(TAG, "Send intent to CommonUI:SDcard full!");
                    itCommonUI.putExtra("Return", "SDCardFull");
                    sendBroadcast(itCommonUI);
                    showNotification(android.R.drawable.star_on, Utils.NM_STATUS_SDFULL);
                    mHandler.sendEmptyMessage(MSG_STOP);
                } else {
                    Xlog.d(TAG, "MobileLog Start!");
                    // After "start", the status becomes running (with a notification), the first
                    // check is scheduled 5 s later and the boot option is re-enabled for the next
                    // boot.
                    mMlConnection.sendCmd("start");
                    updateServiceStatus(true);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK), 5 * 1000);
                    mNeedCheck = true;
                    Properties prop = mLogSettings.loadConfig();
                    prop.put(mServiceBootOptionTag, mServiceOnBootEnabled);
                    mLogSettings.saveConfig(prop);
                }
                break;

            // Reached from a BOOT init or a deferred mount. It connects if there is no connection,
            // and it acts only when the boot option is on and the path type is sdcard.
            case MSG_SD:
                Xlog.d(TAG, "MOUNTED!");
                if (mMlConnection == null) {
                    mMlConnection = new MlConnection("mobilelogd", mHandler);
                    mMlConnection.connect();
                }
                Properties prop = mLogSettings.loadConfig();

                if (prop.getProperty(mServiceBootOptionTag, mServiceOnBootEnabled).equals(
                        mServiceOnBootEnabled)
                        && prop.getProperty(mLogPathTypeTag, mLogPathTypePhone).equals(
                                mLogPathTypeSdCard)) {
                    long availableSize2 = getAvailableExternalMemorySize();
                    Xlog.d(TAG,
                            "LogSize is " + String.valueOf(mLogSize)
                                    + "MB and Current available externalMemory is "
                                    + String.valueOf(availableSize2) + "MB!");
                    // Same space rule as MSG_START. Too little space stops the service instead of
                    // copying.
                    if ((mLogSize + Utils.RESERVE_SIZE) >= availableSize2) {
                        Xlog.d(TAG, "SDcard is full!");
                        Xlog.i(TAG, "Send intent to CommonUI:SDcard full!");
                        itCommonUI.putExtra("Return", "SDCardFull");
                        sendBroadcast(itCommonUI);
                        showNotification(android.R.drawable.star_on, Utils.NM_STATUS_SDFULL);
                        // Sdcard full
                        mHandler.sendEmptyMessage(MSG_STOP);
                    } else {
                        mMlConnection.sendCmd("copy");
                        Xlog.d(TAG, "send copy cmd");
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK), 5 * 1000);
                        mNeedCheck = true;
                    }
                }
                break;

            // Sent from the IPO receiver. It connects if needed, tells the daemon about the
            // shutdown and starts the 5 s polling.
            case MSG_IPO_SHUTDOWN:
                Xlog.d(TAG, "IPO_SHUTDOWN!");
                if (mMlConnection == null) {
                    mMlConnection = new MlConnection("mobilelogd", mHandler);
                    mMlConnection.connect();
                }
                Xlog.d(TAG, "send IPO_SHUTDOWN cmd");
                mMlConnection.sendCmd("IPO_SHUTDOWN");
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK), 5 * 1000);
                mNeedCheck = true;
                break;

            // Counterpart of the shutdown. Clearing isIpoShutdown here restores the normal
            // handling of media removal and mount.
            case MSG_IPO_BOOT:
                Xlog.d(TAG, "IPO_BOOT!");
                if (mMlConnection == null) {
                    mMlConnection = new MlConnection("mobilelogd", mHandler);
                    mMlConnection.connect();
                }
                Xlog.d(TAG, "send IPO_BOOT cmd");
                mMlConnection.sendCmd("IPO_BOOT");
                isIpoShutdown = false;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK), 5 * 1000);
                mNeedCheck = true;
                break;

            // Sends one "check" to the daemon and, while mNeedCheck is set, schedules the next
            // check in 5 s.
            case MSG_CHECK:
                mMlConnection.sendCmd("check");
                if (mNeedCheck) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK), 5 * 1000);
                }
                break;

            // MSG_CONN_FAIL, MSG_DIE and MSG_ALIVE are never sent in this class; the MlConnection
            // built with mHandler is their only other sender. A failure marks the service stopped
            // and ends polling, but keeps the connection object.
            case MSG_CONN_FAIL:
                updateServiceStatus(false);
                mNeedCheck = false;
                mHandler.removeMessages(MSG_CHECK);
                break;

            // After the die command and status reset, free space on the log volume decides the
            // cause. At or below Utils.RESERVE_SIZE MB it reports "almost full" and stops the
            // service; otherwise it reports a damaged card and the service keeps running.
            case MSG_DIE:
                if (mMlConnection != null) {
                    mMlConnection.sendCmd("die");
                    mMlConnection = null;
                    updateServiceStatus(false);
                    mNeedCheck = false;
                    mHandler.removeMessages(MSG_CHECK);
                    Properties propDie = mLogSettings.loadConfig();
                    propDie.put(mServiceStatusTag, mServiceStopped);
                    mLogSettings.saveConfig(propDie);
                    if (getAvailableExternalMemorySize() <= Utils.RESERVE_SIZE) {
                        Intent IntentSDF = new Intent(SDCARD_ALMOST_FULL);
                        IntentSDF.putExtra("msg", "SD Card is almost full, Mobilelog service is stopping!!");
                        sendBroadcast(IntentSDF);
                        Xlog.d(TAG, "sd card is almost full, MobileLog service stop");
                        stopSelf();
                    } else {
                        Intent IntentSDD = new Intent(SDCARD_DAMAGE);
                        IntentSDD.putExtra("msg", "SDCARD has damaged, MobileLog service stop");
                        sendBroadcast(IntentSDD);
                        Xlog.d(TAG, "sdcard damaged,send intent");
                    }
                }
                break;

            // Sets mNeedCheck again but schedules no check, so polling resumes only if a MSG_CHECK
            // is still queued.
            case MSG_ALIVE:
                updateServiceStatus(true);
                mNeedCheck = true;
                break;

            // stopSelf leads to onDestroy, which sends "stop" to the daemon, closes the connection
            // and clears the notifications.
            case MSG_STOP:
                Xlog.d(TAG, "stop!");
                mNeedCheck = false;
                mHandler.removeMessages(MSG_CHECK);
                Properties propStop = mLogSettings.loadConfig();
                propStop.put(mServiceStatusTag, mServiceStopped);
                mLogSettings.saveConfig(propStop);
                stopSelf();
                break;

            // Like MSG_STOP, but it also broadcasts LOW_STORAGE and switches the boot option off,
            // so logging stays off after a reboot.
            case MSG_LOW:
                Properties propLow = mLogSettings.loadConfig();
                mNeedCheck = false;
                mHandler.removeMessages(MSG_CHECK);
                Intent Intentlow = new Intent(LOW_STORAGE);
                Intentlow.putExtra("msg", "Low Storage, MobileLog service stop");
                sendBroadcast(Intentlow);
                Xlog.d(TAG, "lwo storage,send intent");
                propLow.put(mServiceStatusTag, mServiceStopped);
                propLow.put(mServiceBootOptionTag, mServiceOnBootDisabled);
                mLogSettings.saveConfig(propLow);
                stopSelf();
                break;
            case MSG_SD_TIMEOUT:
                // Reports a missing card only if no mount arrived within the wait. The mount
                // receiver normally removes this message first.
                if (!sdMounted) {
                    Xlog.e(TAG, "There is no sd!");
                    itCommonUI.putExtra("Return", "NoSDCard");
                    sendBroadcast(itCommonUI);
                    showNotification(android.R.drawable.star_off, Utils.NM_STATUS_NOSD);
                    mHandler.sendEmptyMessage(MSG_STOP);
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Sets up the shared state before any message or broadcast can be handled. Every receiver
     * registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        Xlog.d(TAG, "MobileLogService onCreate");
        sSelf = this;

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (exStorageManager == null) {
            exStorageManager = (StorageManager)getSystemService(STORAGE_SERVICE);
        }
        mLogSettings = new LogSettings(mLogSettingsPath);

        // These extras stay fixed for the service's lifetime, and only "Return" changes per reply.
        itCommonUI.putExtra("From", "MobileLog");
        itCommonUI.putExtra("To", "CommonUI");
        itCommonUI.putExtra("Command", "Start");

        // Add for dynamic change sdcard
        mIntentFilterSDCard = new IntentFilter();
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_REMOVED);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_EJECT);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mIntentFilterSDCard.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file-scheme data URI, and without this scheme the filter would
        // match none of them.
        mIntentFilterSDCard.addDataScheme("file");
        registerReceiver(mIntentReceiverSDCard, mIntentFilterSDCard);

        mIntentFilterStorage = new IntentFilter();
        mIntentFilterStorage.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        mIntentFilterStorage.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        registerReceiver(mIntentReceiverStorage, mIntentFilterStorage);

        mIntentFilterCommonUI = new IntentFilter();
        mIntentFilterCommonUI.addAction("com.mediatek.syslogger.action");
        registerReceiver(mIntentReceiverCommonUI, mIntentFilterCommonUI);

        mIntentFilterIPO = new IntentFilter();
        mIntentFilterIPO.addAction("android.intent.action.ACTION_SHUTDOWN_IPO");
        registerReceiver(mIntentReceiverIPO, mIntentFilterIPO);
    }

    @Override
    public void onDestroy() {
        Xlog.d(TAG, "MobileLogService onDestroy");
        // Cleared first, and the queue is emptied, so no delayed check, retry or 100 ms mount
        // re-check runs against the destroyed service.
        sSelf = null;
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mIntentReceiverSDCard);
        unregisterReceiver(mIntentReceiverStorage);
        unregisterReceiver(mIntentReceiverCommonUI);
        unregisterReceiver(mIntentReceiverIPO);

        if (mMlConnection != null) {
            mMlConnection.sendCmd("stop");
            mMlConnection.stop();
        }
        // Shows the stopped notification only if the status was still running, and then all
        // notifications are removed below.
        updateServiceStatus(false);
        mNM.cancel(R.string.mobilelog_service_start);
        mNM.cancelAll();
    }

    /**
     * START_STICKY makes the system restart the service with a null intent. In that case the
     * previous start type is kept (BOOT for a fresh instance) and isIpoShutdown is reset.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Xlog.d(TAG, "onStartCommand intent == null!");
            isBootup = "false";
            isIpoShutdown = false;
        } else {
            Xlog.d(TAG, "onStartCommand " + intent + " flags " + flags);
            isBootup = intent.getExtras().getString(EXTRA_Device_Bootup);
            mServiceStartType = intent.getExtras().getString("com.mediatek.Service.type");
            Xlog.i(TAG, "Start type: " + mServiceStartType);

            if (isBootup == null) {
                isBootup = "false";
            }

            // A boot-up start means no IPO shutdown is pending, so the flag is cleared before init
            // decides what to send.
            if (isBootup.equals("true")) {
                isIpoShutdown = false;
            }
        }
        // Every start request, even one for a running service, goes through the MSG_INIT sequence
        // again.
        mHandler.sendEmptyMessage(MSG_INIT);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Idempotent by mStatusOn: only a real change writes the status to the settings file and
     * replaces the foreground notification.
     */
    public void updateServiceStatus(boolean serviceStatus) {
        Properties prop = mLogSettings.loadConfig();
        if (serviceStatus == true) {
            if (mStatusOn == true) {
                return;
            }
            mStatusOn = true;
            prop.put(mServiceStatusTag, mServiceRunning);
            showNotification(android.R.drawable.star_on, Utils.NM_STATUS_START);
        } else {
            if (mStatusOn == false) {
                return;
            }
            mStatusOn = false;
            prop.put(mServiceStatusTag, mServiceStopped);
            showNotification(android.R.drawable.star_off, Utils.NM_STATUS_STOP);
        }
        mLogSettings.saveConfig(prop);

        Xlog.d(TAG, "leave updateServiceStatus");
    }

    /**
     * Picks the text for a status code and posts it through startForeground, using that text's
     * resource id as the notification id. An unknown status builds a notification but never posts
     * it.
     */
    private void showNotification(int icon, int status) {

        CharSequence text = getText(R.string.mobilelog_service_label);

        switch (status) {
        case Utils.NM_STATUS_START:
            text = getText(R.string.mobilelog_service_start);
            break;
        case Utils.NM_STATUS_STOP:
            text = getText(R.string.mobilelog_service_stopped);
            break;
        case Utils.NM_STATUS_NOSD:
            text = getText(R.string.mobilelog_service_nosd);
            break;
        case Utils.NM_STATUS_LOWNAND:
            text = getText(R.string.mobilelog_service_lownand);
            break;
        case Utils.NM_STATUS_SDFULL:
            text = getText(R.string.mobilelog_service_sdfull);
            break;
        default:
            break;
        }
        Notification notification = new Notification(icon, text, System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent backIntent = new Intent();
        PendingIntent contentIntent;
        // Tapping the notification opens the engineer-mode SysLogger screen if that activity
        // resolves on the device, and otherwise the app's own MobileLog activity.
        backIntent.setComponent(new ComponentName("com.mediatek.engineermode",
                "com.mediatek.engineermode.syslogger.SysLogger"));
        if (getPackageManager().resolveActivity(backIntent, 0) != null) {
            contentIntent = PendingIntent.getActivity(this, 0, backIntent, 0);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MobileLog.class), 0);
        }

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.mobilelog_service_label), text, contentIntent);

        switch (status) {
        case Utils.NM_STATUS_START:
            startForeground(R.string.mobilelog_service_start, notification);
            break;
        case Utils.NM_STATUS_STOP:
            startForeground(R.string.mobilelog_service_stopped, notification);
            break;
        case Utils.NM_STATUS_NOSD:
            startForeground(R.string.mobilelog_service_nosd, notification);
            break;
        case Utils.NM_STATUS_LOWNAND:
            startForeground(R.string.mobilelog_service_lownand, notification);
            break;
        case Utils.NM_STATUS_SDFULL:
            startForeground(R.string.mobilelog_service_sdfull, notification);
            break;
        default:
            break;
        }

    }

    /**
     * The log size comes from the settings file (default 300 MB), but the log path comes from the
     * "persist.radio.log2sd.path" system property. A non-numeric size makes Integer.parseInt throw
     * NumberFormatException. The method always returns true.
     */
    public boolean readConfig() {
        Properties prop = mLogSettings.loadConfig();
        mLogSize = Integer.parseInt(prop.getProperty(mLogSizeTag, "300"));
        mLogPath = SystemProperties.get("persist.radio.log2sd.path", "/mnt/sdcard");
        if (exStorageManager == null) {
            exStorageManager = (StorageManager)getSystemService(STORAGE_SERVICE);
        }
        return true;
    }

    /**
     * Builds a timestamp in the form year_MMDD_HHMM_SS. Time.month is zero-based, so month 2 is
     * written as "03".
     */
    public String getTime() {
        Time t = new Time();
        t.setToNow();
        int year = t.year;
        int month = t.month;
        int date = t.monthDay;
        int hour = t.hour;
        int minute = t.minute;
        int second = t.second;
        return String.valueOf(year) + "_" + pad(month + 1) + pad(date) + "_" + pad(hour)
            + pad(minute) + "_" + pad(second);
    }

    /**
     * Pads one-digit values to two digits (7 becomes "07"). Values of 10 and above are returned
     * unchanged.
     */
    String pad(int in) {
        String ret;
        if (in >= 10) {
            ret = String.valueOf(in);
        } else {
            ret = "0" + String.valueOf(in);
        }
        return ret;
    }

    /**
     * Free MB on the volume at mLogPath, or 0 when it is not mounted. For example, 262144 free
     * blocks of 4096 bytes give 1073741824 bytes, which is 1024 MB. blockSize is a long, so the
     * product does not overflow int.
     */
    private long getAvailableExternalMemorySize() {
        if ("mounted".equals(exStorageManager.getVolumeState(mLogPath))) {
            StatFs stat = new StatFs(mLogPath);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize / (1024 * 1024);
        } else {
            return 0;
        }
    }

    /**
     * Same MB computation for the data partition, without a mount check.
     */
    private long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / (1024 * 1024);
    }

    private void showStorageFull(String Storagetype) {
        Intent ActivityIt = new Intent("SDCardFull");
        ActivityIt.putExtra("msg", Storagetype);
        sendBroadcast(ActivityIt);
    }

    /*
     * Warns the user when the internal storage is nearly full.
     */
    private void checkMobileLogStatus() {
        // Compares free MB on the data partition with Utils.LOW_NAND_WATERLEVEL. The dialog only
        // warns and does not stop logging.
        Xlog.d(TAG, "check status!");
        Xlog.d(TAG, "nand size is " + String.valueOf(getAvailableInternalMemorySize()));
        if (getAvailableInternalMemorySize() <= Utils.LOW_NAND_WATERLEVEL) {
            Xlog.d(TAG, "Current available size in nand is "
                    + String.valueOf(getAvailableInternalMemorySize()));
            Intent intentDlg = new Intent(this, DialogActivity.class);
            intentDlg.putExtra("DialogTitle", "Warning");
            intentDlg.putExtra("DialogMessage",
                    "MobileLog is running under Low Storage, may loose some boot logs");
            // A Service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intentDlg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentDlg);
        }
    }
}
