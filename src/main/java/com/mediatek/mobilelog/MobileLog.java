/*
 * Runs the mobile log settings screen. It reads a Properties configuration through LogSettings and
 * mirrors it into check boxes, a size field, a path radio group and the start/stop/clear buttons,
 * and it writes check box and path changes straight back. Start checks the chosen log types and
 * the size against free space on the selected storage, saves the running and boot state, then
 * starts the logging service through an intent limited to this package; Stop stops that service.
 * Two broadcast receivers are registered in onResume and removed in onPause; they turn storage
 * warnings and service start/stop announcements into button changes. Clearing logs deletes the
 * contents of the mtklog/mobilelog folder under mLogPath on a background thread, after the user
 * confirms.
 */
package com.mediatek.mobilelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mediatek.xlog.Xlog;

import java.io.File;
import java.util.Properties;

/**
 * The Class MobileLog.
 * 
 */
public class MobileLog extends Activity {
    /** The LogTag for this application */
    private static final String TAG = "MobileLog";

    /** The isRunning flag records whether the button is start */
    private boolean isRunning = false;
    /** Whether auto-start */
    private CheckBox mCheckBox;
    /** Start mobile logger */
    private Button mButtonStart;
    /** Stop mobile logger */
    private Button mButtonStop;
    /** Set the log path */
    private RadioGroup mRadioGroup;
    /** Show the available space */
    private Button mButtonShowSpace;
    /** Set the size of each log file */
    private EditText mTextbox;
    /** Filter for android log */
    private Button mButtonAndroidLogFilter;
    /** Button for clearing old Log in SD card */
    private Button mButtonClearLog;
    /** Set the log type */
    private CheckBox mCheckBoxAndroidLog;
    /**
     * Together with mCheckBoxAndroidLog, these boxes choose which log types run; Start refuses to
     * begin when all three are unchecked.
     */
    private CheckBox mCheckBoxKernelLog;
    private CheckBox mCheckBoxBTLog;
    /**
     * Wrapper around the stored Properties. Every handler calls loadConfig, changes some keys and
     * then calls saveConfig, so each handler works on a freshly loaded set instead of sharing one
     * object across listeners.
     */
    private LogSettings mLogSettings;

    /** The file path for storing log settings */
    private String mLogSettingsPath = "/data/data/com.mediatek.mobilelog/files";

    /** The key for service status. */
    private String mServiceStatusTag = "service_status";
    /** The value for service being running. */
    private String mServiceRunning = "service_running";
    /** The value for service being stopped. */
    private String mServiceStopped = "service_stopped";
    /** The key for service boot option */
    private String mServiceBootOptionTag = "service_boot_option";
    /** The value for service boot enabled */
    private String mServiceOnBootEnabled = "true";
    /** The value for service boot disabled */
    private String mServiceOnBootDisabled = "false";

    /** The key for size for each log file */
    private String mLogSizeTag = "log_size";
    /** The storage path used for logs */
    private String mLogPath = "/mnt/sdcard";
    /** The key for log path set */
    private String mLogPathTag = "log_path";
    /** The value for saving log to phone */
    private String mLogPathPhone = "/data/mobilelog";
    /** The value for saving log to SD card */
    private String mLogPathSdCard = "/mnt/sdcard/mobilelog";
    /** The key for the type of log path set */
    private String mLogPathTypeTag = "log_path_type";
    /** The value for saving log to phone */
    private String mLogPathTypePhone = "phone";
    /** The value for saving log to SD card */
    private String mLogPathTypeSdCard = "sdcard";
    /** The key for android log type set */
    private String mAndroidLog = "AndroidLog";
    /** The key for kernel log type set */
    private String mKernelLog = "KernelLog";
    /** The key for bt log type set */
    private String mBTLog = "BTLog";
    /** The value for the log type checked */
    private String mLogChecked = "true";
    /** The value for the log type unchecked */
    private String mLogUnChecked = "false";

    /** The StorageManager for getting storage state */
    private StorageManager exStorageManager = null;

    /** Receiver to handle some events of service */
    private BroadcastReceiver mIntentReceiverService = new BroadcastReceiver() {

        // For the storage actions, shows the service's msg extra as a toast. Then, whatever the
        // action, it puts the buttons back in the stopped layout: Start and Clear enabled, Stop
        // disabled.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg;

            // SD card's dir damaged
            if (action.equals("com.mediatek.mobilelog.SDCARD_DAMAGE")) {
                Xlog.d(TAG, "activity runtime receive " + intent.getAction());
                msg = intent.getStringExtra("msg");
                Toast.makeText(MobileLog.this, msg,
                        Toast.LENGTH_SHORT).show();
            }// SD card not enough
            else if (action.equals("com.mediatek.mobilelog.LOW_STORAGE")) {
                Xlog.d(TAG, "activity runtime receive " + intent.getAction());
                msg = intent.getStringExtra("msg");
                Toast.makeText(MobileLog.this, msg,
                        Toast.LENGTH_SHORT).show();
            }// Available space lower than the setting
            else if (action.equals("SDCardFull")) {
                Xlog.d(TAG, "activity runtime receive " + intent.getAction());
                msg = intent.getStringExtra("msg");
                Toast.makeText(MobileLog.this,
                        msg + "has lower available space than your setting!",
                        Toast.LENGTH_SHORT).show();
            }// SD card almost full
            else if (action.equals("com.mediatek.mobilelog.SDCARD_ALMOST_FULL")) {
                Xlog.d(TAG, "activity runtime receive " + intent.getAction());
                msg = intent.getStringExtra("msg");
                Toast.makeText(MobileLog.this, msg,
                        Toast.LENGTH_SHORT).show();
            }
            // Runs after the branch for every received action, so a storage warning always returns
            // the screen to the stopped layout.
            mButtonStart.setEnabled(true);
            mButtonClearLog.setEnabled(true);
            mButtonStop.setEnabled(false);
        }
    };

    /** Receiver to handle some events of service */
    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {

        // Passes service start and stop announcements to updateUItoStart, which also rewrites the
        // boot option; other actions are ignored.
        public void onReceive(Context context, Intent intent) {
            Xlog.d(TAG, "BroadcastReceiver onReceive: " + intent);
            String action = intent.getAction();

            if (action
                    .equals("com.mediatek.mobilelog.APLogger_START")) {
                updateUItoStart(true);
            } else if (action
                    .equals("com.mediatek.mobilelog.APLogger_STOP")) {
                updateUItoStart(false);
            }

        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the persistent enable property before anything else, each time the activity is
        // created.
        SystemProperties.set("persist.radio.mobilelog.enable", "1");
        super.onCreate(savedInstanceState);
        Xlog.d(TAG, "Version: 1.4.110418");
        setContentView(R.layout.main);

        // Settings live in the app's private files directory under a fixed path rather than one
        // taken from the context.
        mLogSettings = new LogSettings(mLogSettingsPath);

        mCheckBox = (CheckBox) findViewById(R.id.check_box);
        mButtonStart = (Button) findViewById(R.id.start);
        mButtonStop = (Button) findViewById(R.id.stop);
        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group_log_path);
        mButtonShowSpace = (Button) findViewById(R.id.show_available_space);
        mTextbox = (EditText) findViewById(R.id.log_size);
        mButtonAndroidLogFilter = (Button) findViewById(R.id.android_filter);
        mButtonClearLog = (Button) findViewById(R.id.clear_logs);

        // The filter button, path radio group and optional hint are hidden. The radio group still
        // gets its listener and is checked in updateUi, so the stored path keys can still be
        // written.
        mButtonAndroidLogFilter.setVisibility(View.GONE);
        mRadioGroup.setVisibility(View.GONE);
        if (findViewById(R.id.log_path_hint) != null) {
            findViewById(R.id.log_path_hint).setVisibility(View.GONE);
        }

        // Listeners are attached only when the layout supplies all five listed views; otherwise
        // these controls stay inert.
        if (mCheckBox == null || mButtonStart == null
                || mButtonStop == null || mRadioGroup == null
                || mButtonShowSpace == null) {
        } else {
            // Set checkbox listener
            mCheckBox.setOnCheckedChangeListener(mCheckBoxListener);
            // Set the listener of the start button
            mButtonStart.setOnClickListener(mStartListener);
            // Set the listener of the stop button
            mButtonStop.setOnClickListener(mStopListener);
            // Set RadioGroup listener
            mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
            // Set the listener of show available space buttun
            mButtonShowSpace.setOnClickListener(mBtnShowSpaceListener);
            // Set the listener of android log filter
            mButtonAndroidLogFilter
                    .setOnClickListener(mAndroidLogFilterListener);
            // Set the listener of clear logs
            mButtonClearLog.setOnClickListener(mClearLogs);
        }

        // Set the log type
        mCheckBoxAndroidLog = (CheckBox) findViewById(R.id.check_box_android);
        mCheckBoxKernelLog = (CheckBox) findViewById(R.id.check_box_kernel);
        mCheckBoxBTLog = (CheckBox) findViewById(R.id.check_box_bt);
        // The three log-type listeners are attached only when all three boxes exist in the layout.
        if (mCheckBoxAndroidLog == null || mCheckBoxKernelLog == null
                || mCheckBoxBTLog == null) {
        } else {
            mCheckBoxAndroidLog.setOnCheckedChangeListener(mCheckBoxAndroidListener);
            mCheckBoxKernelLog.setOnCheckedChangeListener(mCheckBoxKernelListener);
            mCheckBoxBTLog.setOnCheckedChangeListener(mCheckBoxBTListener);
        }

        // mLogPath is the storage root, read from a system property with a default of /mnt/sdcard.
        // It drives the mount check, the free-space query and the folder to clear, while the path
        // sent to the service comes from the stored log_path key instead.
        mLogPath = SystemProperties.get("persist.radio.log2sd.path",
                "/mnt/sdcard");
        // The storage manager is fetched once and reused for every mount-state check.
        if (exStorageManager == null)
            exStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
    }

    /** Refresh UI when resume */
    @Override
    protected void onResume() {
        Xlog.d(TAG, "onResume");
        // Disable the buttons during monkey testing
        String is_monkey_running = SystemProperties.get("ro.monkey", "false");
        // When ro.monkey is "true", every control is disabled and updateUi is skipped, so
        // automated taps cannot start, stop or clear logging or change settings.
        if (is_monkey_running.equals("true")) {
            Xlog.d(TAG, "monkey is running");
            mButtonStart.setEnabled(false);
            mButtonClearLog.setEnabled(false);
            mButtonStop.setEnabled(false);
            mButtonShowSpace.setEnabled(false);
            mCheckBox.setClickable(false);
            mCheckBoxAndroidLog.setClickable(false);
            mCheckBoxKernelLog.setClickable(false);
            mCheckBoxBTLog.setClickable(false);
            mTextbox.setEnabled(false);
        }
        // Receivers are registered on each resume and removed in onPause, so broadcasts arrive
        // only while the screen is in the foreground. Registering and unregistering must stay
        // paired, because unregisterReceiver throws for a receiver that is not registered.
        IntentFilter mIntentFilterService = new IntentFilter(); // service intents
        mIntentFilterService.addAction("com.mediatek.mobilelog.SDCARD_DAMAGE");
        mIntentFilterService.addAction("com.mediatek.mobilelog.LOW_STORAGE");
        mIntentFilterService.addAction("com.mediatek.mobilelog.SDCARD_ALMOST_FULL");
        registerReceiver(mIntentReceiverService, mIntentFilterService);
        // common UI
        IntentFilter mIntentFilterCommonUI = new IntentFilter();
        mIntentFilterCommonUI
                .addAction("com.mediatek.mobilelog.APLogger_START");
        mIntentFilterCommonUI
                .addAction("com.mediatek.mobilelog.APLogger_STOP");
        registerReceiver(mServiceReceiver, mIntentFilterCommonUI);
        super.onResume();
        // The refresh runs after both receivers are in place.
        if (!is_monkey_running.equals("true")) {
            updateUi();
        }
    }

    /** Unregister the receivers when paused */
    @Override
    protected void onPause() {
        super.onPause();
        // Removes both receivers registered in onResume.
        unregisterReceiver(mServiceReceiver);
        unregisterReceiver(mIntentReceiverService);
        Xlog.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only logs; the receivers are already gone after onPause.
        Xlog.d(TAG, "MobileLog" + ": onStop");
    }

    /** Refresh the UI according to the log settings */
    public void updateUi() {
        // Defaults apply when a key is absent: boot option off, log path the SD card folder, size
        // 300, and all three log types checked.
        Properties prop = mLogSettings.loadConfig();
        String serviceOnBootEnabled = prop.getProperty(mServiceBootOptionTag, mServiceOnBootDisabled);
        String logPath = prop.getProperty(mLogPathTag, mLogPathSdCard);
        mTextbox.setText(prop.getProperty(mLogSizeTag, "300"));
        // Get the log type
        String AndroidLog = prop.getProperty(mAndroidLog, mLogChecked);
        String KernelLog = prop.getProperty(mKernelLog, mLogChecked);
        String BTLog = prop.getProperty(mBTLog, mLogChecked);

        if (serviceOnBootEnabled.equals(mServiceOnBootEnabled)) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }

        // A value of "1" in debug.MB.running is read as logging in progress. It alone decides
        // whether Start/Clear or Stop is enabled; the stored service_status is not consulted.
        if (SystemProperties.get("debug.MB.running", "0").equals("1")) {
            mButtonStart.setEnabled(false);
            mButtonClearLog.setEnabled(false);
            mButtonStop.setEnabled(true);
        } else {
            mButtonStart.setEnabled(true);
            mButtonClearLog.setEnabled(true);
            mButtonStop.setEnabled(false);
        }

        // Update the log type CheckBox
        if(AndroidLog.equals(mLogChecked)) {
            mCheckBoxAndroidLog.setChecked(true);
        } else mCheckBoxAndroidLog.setChecked(false);
        if(KernelLog.equals(mLogChecked)) {
            mCheckBoxKernelLog.setChecked(true);
        } else mCheckBoxKernelLog.setChecked(false);
        if(BTLog.equals(mLogChecked)) {
            mCheckBoxBTLog.setChecked(true);
        } else mCheckBoxBTLog.setChecked(false);

        // ***check build type***
        String buildtype = SystemProperties.get("ro.build.type", "user");
        Xlog.d(TAG, "build type is " + buildtype);
        if (buildtype.equals("user")) {
            RadioButton mRadioButtonPhoneLog = (RadioButton) findViewById(R.id.mobilelog_phone_path);
            Xlog.d(TAG, "build is eng!");
            mRadioGroup.check(R.id.mobilelog_sd_path);
            mRadioButtonPhoneLog.setEnabled(false);
            // Reloads the config before writing, because the check box updates above may have
            // saved changes that the earlier prop copy lacks.
            prop = mLogSettings.loadConfig();
            prop.put(mLogPathTag, mLogPathSdCard);
            mLogSettings.saveConfig(prop);
        } else {
            // Any stored path other than the phone folder, including the default, selects the SD
            // card button.
            if (logPath.equals(mLogPathPhone)) {
                mRadioGroup.check(R.id.mobilelog_phone_path);
            } else {
                mRadioGroup.check(R.id.mobilelog_sd_path);
            }
        }
    }

    /** Create listener for CheckBox */
    private CompoundButton.OnCheckedChangeListener mCheckBoxListener =
        new CompoundButton.OnCheckedChangeListener() {
        // Stores the boot option as "true" or "false". This also runs when updateUi, Start, Stop
        // or updateUItoStart set the box from code.
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Properties prop = mLogSettings.loadConfig();

            if (isChecked) {
                prop.put(mServiceBootOptionTag, mServiceOnBootEnabled);
            } else {
                prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
            }
            mLogSettings.saveConfig(prop);
        }
    };

    /** Listener for Android log CheckBox */
    private CompoundButton.OnCheckedChangeListener mCheckBoxAndroidListener =
        new CompoundButton.OnCheckedChangeListener() {
        // Each log-type listener writes only its own key. Start reads the boxes themselves, not
        // these keys.
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Properties prop = mLogSettings.loadConfig();
            if (isChecked) {
                prop.put(mAndroidLog, mLogChecked);
            } else {
                prop.put(mAndroidLog, mLogUnChecked);
            }
            mLogSettings.saveConfig(prop);
        }
    };

    /** Listener for Kernel log CheckBox */
    private CompoundButton.OnCheckedChangeListener mCheckBoxKernelListener =
        new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Properties prop = mLogSettings.loadConfig();
            if (isChecked) {
                prop.put(mKernelLog, mLogChecked);
            } else {
                prop.put(mKernelLog, mLogUnChecked);
            }
            mLogSettings.saveConfig(prop);
        }
    };

    /** Listener for BT log CheckBox */
    private CompoundButton.OnCheckedChangeListener mCheckBoxBTListener =
        new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Properties prop = mLogSettings.loadConfig();
            if (isChecked) {
                prop.put(mBTLog, mLogChecked);
            } else {
                prop.put(mBTLog, mLogUnChecked);
            }
            mLogSettings.saveConfig(prop);
        }
    };

    /** Create listener for button START */
    private View.OnClickListener mStartListener = new View.OnClickListener() {
        // Checks in order: at least one log type is checked, the size parses and is not negative,
        // and there is enough free space on the storage named by log_path_type. Each failure shows
        // a message and returns without touching the settings.
        public void onClick(View v) {
            // The size stays 0 until parsing succeeds.
            int size = 0;
            try
            {
                if ((!mCheckBoxAndroidLog.isChecked()) &&
                        (!mCheckBoxKernelLog.isChecked())&&
                                (!mCheckBoxBTLog.isChecked())){
                    Toast.makeText(MobileLog.this, "You should select at least one type of Log!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Empty or non-numeric text, or a number outside int range, throws
                // NumberFormatException and leads to the invalid-size dialog.
                size = Integer.parseInt(mTextbox.getText().toString());
                if(size < 0) {
                    new AlertDialog.Builder(MobileLog.this).setTitle(R.string.dialog_error)
                    .setMessage(R.string.error_invalid_log_size)
                    .setPositiveButton("Ok", null)
                    .show();
                    return;
                }
            }catch(NumberFormatException e){
                new AlertDialog.Builder(MobileLog.this).setTitle(R.string.dialog_error)
                        .setMessage(R.string.error_invalid_log_size)
                        .setPositiveButton("Ok", null).show();
                return;
            }

            Properties prop = mLogSettings.loadConfig();
            // A missing log_path_type counts as phone storage, so only the exact value "sdcard"
            // takes the SD card branch.
            String pathType = prop.getProperty(mLogPathTypeTag, mLogPathTypePhone);
            if (pathType.equals(mLogPathTypeSdCard))
            {
                // On the SD card branch, mLogPath must be mounted before any size check; otherwise
                // a no-SD-card dialog is shown.
                if ( (Environment.MEDIA_MOUNTED).equals(exStorageManager.getVolumeState(mLogPath)))
                {
                    // Size and free space are both in MB, and the size must be strictly below free
                    // space. For example, with 300 MB free, 300 is rejected and 299 is accepted.
                    if (size >= getAvailableExternalMemorySize())
                    {
                        new AlertDialog.Builder(MobileLog.this).setTitle("ERROR")
                        .setMessage("No Enough Space on SD card:"+mLogPath)
                        .setPositiveButton("Ok", null)
                        .show();
                        return;
                    }
                    // Zero means use the space left: with 2048 MB free, the size becomes 2047.
                    if(size == 0){
                        size = (int) getAvailableExternalMemorySize() - 1;
                    }
                }else{
                    new AlertDialog.Builder(MobileLog.this).setTitle("ERROR")
                    .setMessage("No SD Card:"+mLogPath)
                    .setPositiveButton("Ok", null)
                    .show();
                    return;
                }
            }
            else
            {
                // The phone branch measures the data partition. It uses the same strictly-below
                // rule and the same rule that turns zero into free space minus one.
                if (size >= getAvailableInternalMemorySize())
                {
                    new AlertDialog.Builder(MobileLog.this).setTitle("ERROR")
                    .setMessage("No Enough Space on Phone")
                    .setPositiveButton("Ok", null)
                    .show();
                    return;
                }
                if(size == 0){
                    size = (int) getAvailableInternalMemorySize() - 1;
                }
            }

            // Reached only after every check passes. Checking the boot box also saves through its
            // listener. Status, boot option and the final size are then saved together before the
            // service starts.
            mCheckBox.setChecked(true);
            prop.put(mServiceBootOptionTag, mServiceOnBootEnabled);
            prop.put(mServiceStatusTag, mServiceRunning);
            prop.put(mLogSizeTag, String.valueOf(size));
            mLogSettings.saveConfig(prop);
            // The intent is limited to this package. It carries the path (defaulting here to the
            // phone folder, unlike updateUi's SD card default), the size as a string, the path
            // type and a normal service type.
            Intent it = new Intent(
                    "com.mediatek.mobilelog.MobileLogService");
            it.setPackage(getPackageName());
            it.putExtra("com.mediatek.mobilelog.LOGPATH",
                    prop.getProperty(mLogPathTag, mLogPathPhone));
            it.putExtra("com.mediatek.mobilelog.LOGSIZE", String.valueOf(size));
            it.putExtra("com.mediatek.mobilelog.LOGPATHTYPE", prop.getProperty(mLogPathTypeTag, mLogPathTypePhone));
            it.putExtra("com.mediatek.Service.type", "com.mediatek.Service.normal");
            getBaseContext().startService(it);

            // Grey out the buttons
            Button b = (Button) findViewById(R.id.start);
            if (b != null) {
                b.setEnabled(false);
            }
            Button stopButton = (Button) findViewById(R.id.stop);
            if (stopButton != null) {
                stopButton.setEnabled(true);
            }
            Button clearButton = (Button) findViewById(R.id.clear_logs);
            if(clearButton != null) {
                clearButton.setEnabled(false);
            }
        }
    };

    /** Create listener for button STOP */
    private View.OnClickListener mStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Unchecks the boot box and saves the boot option off, leaving service_status
            // untouched. Stopping uses the same package-limited action that Start uses.
            Properties prop = mLogSettings.loadConfig();
            mCheckBox.setChecked(false);
            prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
            mLogSettings.saveConfig(prop);
            Intent it = new Intent(
                    "com.mediatek.mobilelog.MobileLogService");
            it.setPackage(getPackageName());
            getBaseContext().stopService(it);
            // Update the buttons
            Button b = (Button) findViewById(R.id.start);
            if (b != null) {
                b.setEnabled(true);
            }
            Button stopButton = (Button) findViewById(R.id.stop);
            if (stopButton != null) {
                stopButton.setEnabled(false);
            }
            Button clearButton = (Button) findViewById(R.id.clear_logs);
            if(clearButton != null) {
                clearButton.setEnabled(true);
            }
        }
    };

    /** Create listener for radioGroup of log path */
    private RadioGroup.OnCheckedChangeListener mRadioGroupListener =
        new RadioGroup.OnCheckedChangeListener() {
        // Chooses the storage by the button's visible label: only the exact text "Phone" selects
        // phone storage, and anything else selects the SD card. log_path and log_path_type are
        // always written together so that Start and updateUi agree.
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            RadioButton radioButton = (RadioButton) findViewById(checkedId);
            if (radioButton != null) {
                Properties prop = mLogSettings.loadConfig();
                if(String.valueOf(radioButton.getText()).equals("Phone")) {
                    prop.put(mLogPathTag, mLogPathPhone);
                    prop.put(mLogPathTypeTag, mLogPathTypePhone);
                }else {
                    prop.put(mLogPathTag, mLogPathSdCard);
                    prop.put(mLogPathTypeTag, mLogPathTypeSdCard);
                }
                mLogSettings.saveConfig(prop);
            }
        }
    };

    /** Create listener for show available space button */
    private View.OnClickListener mBtnShowSpaceListener =
        new View.OnClickListener() {
        public void onClick(View v) {
            // Both figures are whole MB. The SD card figure is 0 when mLogPath is not mounted.
            new AlertDialog.Builder(MobileLog.this).setTitle("Available Space")
                    .setMessage("Phone  : "+ String.valueOf(getAvailableInternalMemorySize())
                            +" MB\n"
                              +"Sd card: "+String.valueOf(getAvailableExternalMemorySize())
                              +" MB")
                    .setPositiveButton("Ok", null)
                    .show();
        }
    };

    /**
     * Listener for android log filter button
     * The button is currently hidden
     */
    private View.OnClickListener mAndroidLogFilterListener =
        new View.OnClickListener() {
        public void onClick(View v) {
            // Locks on the listener object itself while it starts the filter list activity by
            // explicit class name.
            synchronized (this) {
                Intent it = new Intent();
                it.setClassName(MobileLog.this,
                        AndroidLogFilterList.class.getName());
                startActivity(it);
            }
        }
    };

    /** Get the available size in MB of the storage of the log path */
    private long getAvailableExternalMemorySize() {
        // Returns 0 instead of querying when the volume at mLogPath is not mounted.
        long availableSpare = 0;
        if ((Environment.MEDIA_MOUNTED).equals(exStorageManager.getVolumeState(mLogPath)))
        {
            StatFs stat = new StatFs( mLogPath );
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Available blocks times block size, divided by 1048576 with integer division. For
            // example, 1000000 blocks of 4096 bytes give 3906 MB.
            availableSpare = availableBlocks * blockSize/(1024*1024);
        }
        return availableSpare;
    }

    /** Get the available size in MB of phone internal storage */
    private long getAvailableInternalMemorySize() {
         // Measures the partition returned by Environment.getDataDirectory with the same block
         // arithmetic, rounded down to whole MB.
         File path = Environment.getDataDirectory();
         StatFs stat = new StatFs( path.getPath() );
         long blockSize = stat.getBlockSize();
         long availableBlocks = stat.getAvailableBlocks();
         return availableBlocks * blockSize/(1024*1024);
    }

    /**
     * Listener for clear log Button
     * clear the logs of SD card by dir mtklog/mobilelog
     */
    private View.OnClickListener mClearLogs = new View.OnClickListener() {
        public void onClick(View v) {
            clearOldLog();
        }
    };

    /** Clear old logs */
    private void clearOldLog()
    {
        Xlog.d(TAG, "Clear old logs in SD card");
        // Deletion starts only after the user confirms; Cancel does nothing.
        Dialog confirmOverwriteDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.title_confirm)
        .setMessage(R.string.message_deletelog)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Targets mLogPath/mtklog/mobilelog. If that folder does not exist, nothing
                // happens and no message is shown.
                File sdRoot = new File(mLogPath + "/mtklog/mobilelog/");
                if (sdRoot.exists())
                {
                    // remove old files in the background
                    try {
                        // The recursive delete runs on a new thread so the UI thread is not
                        // blocked. The catch covers only starting the thread, not anything thrown
                        // inside clearLogs.
                        new Thread(){
                            public void run(){
                                clearLogs(sdRoot);
                            }
                        }.start();
                    }catch(Exception e){
                        Xlog.e(TAG, "Clear log exception:" + e.getMessage());
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        }).create();
        confirmOverwriteDialog.show();
    }

    /** Delete the logs */
    private boolean clearLogs(File dir) {
        // Empties dir depth first: files are deleted, and subfolders are emptied and then removed,
        // but dir itself is kept. Returns false only when dir is not a directory; the results of
        // individual deletes are ignored.
        if (!dir.isDirectory()) {
            return false;
        }

        File[] children = dir.listFiles();
        for (int i = 0; i < children.length; i++) {
            Xlog.d(TAG, "Clear file: " + children[i].getAbsolutePath());
            if (children[i].isFile()) {
                children[i].delete();
            } else if (children[i].isDirectory()) {
                // The child folder is emptied first because File.delete cannot remove a directory
                // that still has entries.
                clearLogs(children[i]);
                children[i].delete();
            }
        }
        return true;
    }

    /**
     * Update UI
     *
     * @param isStart
     */
    private void updateUItoStart(boolean isStart) {
        // Start and Clear are always the opposite of Stop. The boot box follows the running state,
        // and its listener may save it; the boot option is then saved again explicitly below.
        mButtonStart.setEnabled(!isStart);
        mButtonClearLog.setEnabled(!isStart);
        mButtonStop.setEnabled(isStart);
        mCheckBox.setChecked(isStart);

        Properties prop = mLogSettings.loadConfig();
        if (isStart) {
            prop.put(mServiceBootOptionTag, mServiceOnBootEnabled);
        } else {
            prop.put(mServiceBootOptionTag, mServiceOnBootDisabled);
        }
        mLogSettings.saveConfig(prop);

    }

}
