/*
 * Keeps the app's settings in one XML properties file, MobileLogSettings.xml, inside a directory
 * given by the caller. The constructor ensures the directory and file exist and seeds a new file
 * with defaults through initConfig. loadConfig and saveConfig read and rewrite the whole file, so
 * callers load the set, change keys and save the full set back.
 */
package com.mediatek.mobilelog;

import com.mediatek.xlog.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class LogSettings {
    private static final String TAG = "MobileLog";
    private String mFileName = "MobileLogSettings.xml";
    private File mFile;
    private String mConfigPath = null;

    public LogSettings(String configPath) {
        mConfigPath = configPath;
        File dir = new File(mConfigPath);
        if (!dir.exists()) {
            // A failed mkdirs is only logged, and the createNewFile below then throws, which is
            // logged as well.
            if (!dir.mkdirs()) {
                Xlog.e(TAG, "mkdirs error: " + mConfigPath);
            }
        }
        mFile = new File(mConfigPath, mFileName);
        if (!mFile.exists()) {
            try {
                mFile.createNewFile();
                // Defaults are written only when the file is newly created, so an existing file's
                // values are never reset here.
                initConfig();
            } catch (IOException e) {
                Xlog.e(TAG, "LogSettings " + e.toString());
            }
        }
        // Runs on every construction, not only when the file was just created.
        MobileLogJNI.chmod_file(configPath + "/" + mFileName);
        Xlog.d(TAG, "jni over");
    }

    public Properties loadConfig() {
        FileInputStream fileInputStream = null;
        Properties properties = new Properties();
        try {
            fileInputStream = new FileInputStream(mFile);
            properties.loadFromXML(fileInputStream);
            fileInputStream.close();
        } catch (Exception e) {
            // Any failure, such as a missing or malformed file, is only logged, and the caller
            // gets back whatever was loaded, usually an empty set.
            Xlog.e(TAG, "loadConfig " + e.toString());
        }
        return properties;
    }

    public void saveConfig(Properties properties) {
        FileOutputStream fileOutputStream = null;
        try {
            // Opened without append, so the file is truncated and afterwards holds only the given
            // properties.
            fileOutputStream = new FileOutputStream(mFile, false);
            properties.storeToXML(fileOutputStream, "");
            fileOutputStream.close();
        } catch (Exception e) {
            Xlog.e(TAG, "saveConfig " + e.toString());
        }
    }

    public void initConfig() {
        Properties prop = new Properties();
        String boot_option = "true";/*default value on boot*/
        String service_status = "service_stopped";
        String log_size = "300";
        String log_path_type = "sdcard";
        // Values in this system file, when it is present, replace the built-in defaults, while
        // service_status starts as service_stopped in every case.
        File customizeFile = new File("/system/etc/mtklog-config.prop");
		if(true == customizeFile.exists()){
            Properties customizeProp = new Properties();
            FileInputStream customizeInputStream;
            try {
                customizeInputStream = new FileInputStream("/system/etc/mtklog-config.prop");
                customizeProp.load(customizeInputStream);
                customizeInputStream.close();
                boot_option = customizeProp.getProperty("com.mediatek.log.mobile.enabled", "true");
                log_size = customizeProp.getProperty("com.mediatek.log.mobile.maxsize", "300");
                // The storage type becomes phone when the configured log path contains /data, as
                // in /data/mtklog, and sdcard otherwise, including the /mnt/sdcard default.
                if (-1 != customizeProp.getProperty("persist.radio.log2sd.path", "/mnt/sdcard").indexOf("/data")){
                    log_path_type = "phone";
                } else {
                    log_path_type = "sdcard";
                }
            } catch (Exception e) {
                // If reading the file fails, every value not yet assigned keeps its built-in
                // default, and the defaults are still saved below.
                Xlog.e(TAG, "read customize config file error!" + e.toString());
            }
        }
        prop.put("service_boot_option", boot_option);
        prop.put("service_status", service_status);
        prop.put("log_size", log_size);
        prop.put("log_path_type", log_path_type);
        saveConfig(prop);
    }
}
