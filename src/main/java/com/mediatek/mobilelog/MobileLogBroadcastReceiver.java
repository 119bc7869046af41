/*
 * Decides, for each boot, IPO boot, storage-mounted or logger command broadcast, whether to start
 * the mobile log service, and tags the start intent with DEVICEBOOTUP and a service type naming
 * the cause. For the three system broadcasts it loads the saved properties through LogSettings. If
 * auto-start is on, it builds the start intent; if it is off, it only resets a saved running
 * status to stopped. The static start_flag links separate calls: a normal boot sets it, and the
 * next matching mount clears it without starting the service again.
 */
package com.mediatek.mobilelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.storage.StorageVolume;

import com.mediatek.xlog.Xlog;

import java.util.Properties;

public class MobileLogBroadcastReceiver extends BroadcastReceiver {
    /* need to distinguish normal boot and IPO boot,
     * the service is told which one started it*/
    static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    static final String IPO_BOOT_ACTION = "android.intent.action.ACTION_BOOT_IPO";
    static final String EXTRA_COMMON_UI = "com.meidatek.syslogger.action";
    /**
     * Key and values in the saved settings for auto-start; only the enabled value is compared, and
     * a missing key counts as enabled.
     */
    private String mServiceBootOptionTag = "service_boot_option";
    private String mServiceOnBootEnabled = "true";
    private String mServiceOnBootDisabled = "false";
    private String mServiceStatusTag = "service_status";
    private String mServiceRunning = "service_running";
    private String mServiceStopped = "service_stopped";
    private String mLogPathTypeTag = "log_path_type";
    private String mLogPathTypePhone = "phone";
    private String mLogPathTypeSdCard = "sdcard";
    /**
     * Overwritten on each mount broadcast from the PROP_SDCARD system property, falling back to
     * this default.
     */
    private String mLogPath = Utils.LOG_PATH_SDCARD;
    private static final String TAG = "MobileLog";

    /**
     * Static, so a value set while one broadcast is handled is still seen by a later broadcast in
     * the same process; set on normal boot, cleared by the first matching mount.
     */
    public static boolean start_flag = false;
    String mLogSettingPath = "/data/data/com.mediatek.mobilelog/files";

    @Override
    public void onReceive(Context context, Intent intent) {
        Xlog.d(TAG, "static onReceive " + intent);
        //read setting
        if ( intent.getAction().equals(BOOT_ACTION)
             || intent.getAction().equals(IPO_BOOT_ACTION) 
             || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Intent start_intent = null;
            Xlog.d(TAG, "recv intent " + intent.getAction());
            LogSettings logSettings = new LogSettings(mLogSettingPath);
            Properties prop = logSettings.loadConfig();
            // Example: a settings file without service_boot_option gives the default "true", so
            // the service is still started.
            if ( prop.getProperty(mServiceBootOptionTag, mServiceOnBootEnabled).equals(mServiceOnBootEnabled)) {
                // Mobilelog auto start is enabled
                start_intent = new Intent(Utils.ACTION_START_SERVICE);
                start_intent.setPackage(context.getPackageName());
                if (intent.getAction().equals(BOOT_ACTION)) {
                    start_intent.putExtra("com.mediatek.mobilelog.DEVICEBOOTUP", "true");
                    start_intent.putExtra(Utils.ACTION_SERVICE_TYPE, Utils.ACTION_SERVICE_BOOT);
                    start_flag = true;
                } else if ( intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ) { 
                    // SD Card is mounted
                    mLogPath = SystemProperties.get(Utils.PROP_SDCARD, Utils.LOG_PATH_SDCARD);
                    // Only a mount of the volume at the configured log path counts: with the
                    // property at /mnt/sdcard2 and a volume mounted at /mnt/sdcard, the broadcast
                    // is ignored.
                    StorageVolume sv = (StorageVolume)intent.getExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
                    if (sv == null) {
                        Xlog.e(TAG, "StorageVolume is null!");
                        return;
                    }
                    String SD_PATH = sv.getPath();
                    // A null volume path is only logged and falls through to the start_flag check,
                    // so the service can still be started.
                    if (SD_PATH == null) {
                        Xlog.e(TAG, "Can not get sdcard path!");
                    } else if (!SD_PATH.equals(mLogPath)) {
                        Xlog.d(TAG, "Ignore intent: The mounted sdcard is " + SD_PATH + 
                                                    ", and current log path is " + mLogPath);
                        return;
                    }
                    // The first mount after boot is skipped,
                    // the service was already started by the BOOT action.
                    if (start_flag) {
                        // Cleared before returning so only one mount after a boot is skipped;
                        // later mounts start the service with the sdmounted type.
                        start_flag = false;
                        return;
                    }
                    start_intent.putExtra("com.mediatek.mobilelog.DEVICEBOOTUP", "true");
                    start_intent.putExtra(Utils.ACTION_SERVICE_TYPE, Utils.ACTION_SERVICE_SDMOUNTED);
                } else {
                    start_intent.putExtra("com.mediatek.mobilelog.DEVICEBOOTUP", "false");
                    start_intent.putExtra(Utils.ACTION_SERVICE_TYPE, Utils.ACTION_SERVICE_IPO);
                }
            } else {
                // Mobilelog auto start is disabled
                if ( prop.getProperty(mServiceStatusTag, mServiceStopped).equals(mServiceRunning)) {
                    // service is running. There is no way to know if it is started at boot or by manual by just looking at service_status.
                    prop.put(mServiceStatusTag, mServiceStopped);
                    // Written back only when the status was running; any other stored status is
                    // left as it is.
                    logSettings.saveConfig(prop);
                }
            }
            // Null when auto-start is off, so that path starts nothing.
            if ( start_intent != null ) context.startService(start_intent);
        } else if (intent.getAction().equals(Utils.ACTION_EM_SYSTEM_LOGGER)) {
            Xlog.d(TAG, "Start from Common UI");
            String From = intent.getStringExtra(Utils.EXTRA_FLAG_COMMON_UI_FROM);
            String To =  intent.getStringExtra(Utils.EXTRA_FLAG_COMMON_UI_TO);
            String Command = intent.getStringExtra(Utils.EXTRA_FLAG_COMMON_UI_COMMAND);
            // A broadcast missing any of the three extras, or carrying a command other than Start,
            // is ignored without logging.
            if ((From != null) && (To != null) && (Command != null))
                if (From.equals(Utils.SOURCE_COMMONUI) && To.equals(Utils.SOURCE_APLOGGER)) {
                    if (Command.equals(Utils.COMMAND_START)) {
                        Intent datatool_intent = new Intent(Utils.ACTION_START_SERVICE);
                        datatool_intent.setPackage(context.getPackageName());
                        datatool_intent.putExtra("com.mediatek.mobilelog.DEVICEBOOTUP", "false");
                        datatool_intent.putExtra(Utils.ACTION_SERVICE_TYPE, Utils.ACTION_SERVICE_COMMONUI);
                        context.startService(datatool_intent);
                    }

                }
        }
    }
}
