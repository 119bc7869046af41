/*
 * Shared constants for the mobile log app: storage paths, property names, intent actions and
 * extras, result strings and status codes. The receiver builds its start intents with
 * ACTION_START_SERVICE. It tags each one under ACTION_SERVICE_TYPE with the BOOT, IPO, sdmounted
 * or commonUI value. It matches CommonUI commands through the From, To and Command extra keys.
 */
package com.mediatek.mobilelog;

public class Utils {

    /**
     * Default log root, used by the receiver when the PROP_SDCARD property is unset; a mount is
     * acted on only if its volume path equals the resolved root.
     */
    public static final String LOG_PATH_SDCARD = "/mnt/sdcard";

    public static final String LOG_PATH_SDCARD2 = "/mnt/sdcard2";

    /**
     * Joined to a root without a trailing slash, such as LOG_PATH_SDCARD, this gives
     * /mnt/sdcard/mtklog/mobilelog/.
     */
    public static final String LOG_PATH_SUFFIX = "/mtklog/mobilelog/";

    public static final String CUSTOMIZE_CONFIG_FILE = "/system/etc/mtklog-config.prop";

    public static final String CUSTOMIZE_ITEM_BOOT = "com.mediatek.log.mobile.enabled";

    /**
     * Same property name as PROP_SDCARD, which the receiver reads to find the log root.
     */
    public static final String CUSTOMIZE_ITEM_LOG_PATH = "persist.radio.log2sd.path";

    public static final String CUSTOMIZE_ITEM_LOG_SIZE = "com.mediatek.log.mobile.maxsize";

    public static final String DEFAULT_LOG_SIZE = "300";

    /**
     * Action of every start intent the receiver sends; the receiver also sets the package, so the
     * intent is delivered only within this app.
     */
    public static final String ACTION_START_SERVICE = "com.mediatek.mobilelog.MobileLogService";

    /**
     * Extra key under which the receiver records why the service was started, using the BOOT, IPO,
     * sdmounted or commonUI value.
     */
    public static final String ACTION_SERVICE_TYPE = "com.mediatek.Service.type";

    public static final String ACTION_SERVICE_BOOT = "com.mediatek.Service.BOOT";

    public static final String ACTION_SERVICE_IPO = "com.mediatek.Service.IPO";

    public static final String ACTION_SERVICE_SDMOUNTED = "com.mediatek.Service.sdmounted";

    public static final String ACTION_SERVICE_COMMONUI = "com.mediatek.Service.commonUI";

    public static final String ACTION_SERVICE_NORMAL = "com.mediatek.Service.normal";
    // for catch messages from CommonUI
    public static final String ACTION_EM_SYSTEM_LOGGER = "com.mediatek.syslogger.action";

    // IPO boot and shut down intents
    public static final String ACTION_IPO_BOOT = "android.intent.action.ACTION_BOOT_IPO";

    public static final String ACTION_IPO_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN_IPO";

    public static final String ACTION_ACTIVITY_START = "com.mediatek.mobilelog.APLogger_START";

    public static final String ACTION_ACTIVITY_STOP = "com.mediatek.mobilelog.APLogger_STOP";

    public static final String ACTION_BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";

    public static final String PROP_BUILD_TYPE = "ro.build.type";

    public static final String PROP_MONKEY = "ro.monkey";

    public static final String PROP_SDCARD = "persist.radio.log2sd.path";

    public static final String PROP_RUNNING = "debug.MB.running";

    public static final String BUILD_ENG = "eng";

    public static final String BUILD_USER = "user";

    public static final String RETURN_NANDFULL = "NandFull";

    public static final String RETURN_DAEMON = "DaemonUnable";

    public static final String RETURN_CONFIG = "ConfigFile";

    public static final String RETURN_SDFULL = "SDCardFull";

    public static final String RETURN_NOSD = "NoSDCard";

    public static final String RETURN_NORMAL = "Normal";

    public static final String RETURN_UNKNOWN = "Unknown";


    /**
     * The receiver acts only on COMMAND_START; any other command value is ignored there.
     */
    public static final String COMMAND_START = "Start";

    public static final String COMMAND_STOP = "Stop";

    public static final String COMMAND_UNKNOWN = "Unknown";

    public static final String EXTRA_FLAG_COMMON_UI_RETURN = "Return";

    /**
     * Keys of the CommonUI extras; the receiver requires all three, with From equal to
     * SOURCE_COMMONUI and To equal to SOURCE_APLOGGER.
     */
    public static final String EXTRA_FLAG_COMMON_UI_COMMAND = "Command";

    public static final String EXTRA_FLAG_COMMON_UI_FROM = "From";

    public static final String EXTRA_FLAG_COMMON_UI_TO = "To";

    public static final String SOURCE_COMMONUI = "CommonUI";

    public static final String SOURCE_APLOGGER = "MobileLog";

    public static final String SOURCE_UNKNOWN = "Unknown";

    public static final int FROM_ACTIVITY = 2;    

    public static final int FROM_MDLOGGER = 1;

    public static final int FROM_COMMONUI = 3;

    public static final int NM_STATUS_START = 0;

    public static final int NM_STATUS_STOP = 1;

    public static final int NM_STATUS_NOSD = 2;    

    public static final int NM_STATUS_LOWNAND = 3;

    public static final int NM_STATUS_SDFULL = 4;

    public static final int LOW_NAND_WATERLEVEL = 2;

    public static final int RESERVE_SIZE = 2;
}
