/*
 * Drives the MobileLog screen. Stored settings fill its views, and each check box saves its key on
 * every change. Start checks the size, the chosen log types and the free space before it starts
 * the service, and Stop stops it. Other tests cover the space dialog, log clearing and service
 * broadcasts that switch the buttons. Every test starts without settings, with the log path
 * property at a temporary card folder that is unmounted until mountSdCard is called, and with 500
 * MB free on the phone.
 */
package com.mediatek.mobilelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File sdCard;

    @Before
    public void setUp() throws Exception {
        Fixtures.removeSettings();
        app = RuntimeEnvironment.getApplication();
        sdCard = tmp.newFolder("sdcard");
        SystemProperties.set("persist.radio.log2sd.path", sdCard.getPath());
        // The 500 MB appears in the space dialog and is too little for the 500 MB start on the
        // phone path.
        Fixtures.freeSpace(Environment.getDataDirectory(), 500);
    }

    private MobileLog launch() {
        return Robolectric.buildActivity(MobileLog.class).setup().get();
    }

    /**
     * Idles the main looper after the click so handlers posted by the click have run before the
     * assertions.
     */
    private void click(MobileLog activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBox checkBox(MobileLog activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    private void startWithSize(MobileLog activity, String size) {
        ((EditText) activity.findViewById(R.id.log_size)).setText(size);
        click(activity, R.id.start);
    }

    /**
     * The message is a CharSequence; String.valueOf turns a missing message into "null" instead of
     * throwing.
     */
    private String latestDialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void showsStoredSettings() {
        // Only log_size and KernelLog are stored; the other boxes show their defaults, and Start
        // is enabled because the service is not running.
        Fixtures.store("log_size", "120", "KernelLog", "false");

        MobileLog activity = launch();

        assertEquals("120", ((EditText) activity.findViewById(R.id.log_size)).getText().toString());
        assertTrue(checkBox(activity, R.id.check_box).isChecked());
        assertTrue(checkBox(activity, R.id.check_box_android).isChecked());
        assertFalse(checkBox(activity, R.id.check_box_kernel).isChecked());
        assertTrue(checkBox(activity, R.id.check_box_bt).isChecked());
        assertTrue(activity.findViewById(R.id.start).isEnabled());
        assertFalse(activity.findViewById(R.id.stop).isEnabled());
    }

    @Test
    public void monkeyLocksTheControlsAndLeavesTheSettings() {
        // With ro.monkey "true" every control is locked, and launching writes no log_path.
        ShadowSystemProperties.override("ro.monkey", "true");
        Fixtures.store("KernelLog", "false");

        MobileLog activity = launch();

        assertFalse(activity.findViewById(R.id.start).isEnabled());
        assertFalse(activity.findViewById(R.id.stop).isEnabled());
        assertFalse(activity.findViewById(R.id.log_size).isEnabled());
        assertFalse(checkBox(activity, R.id.check_box_kernel).isClickable());
        assertNull(Fixtures.settings().getProperty("log_path"));
    }

    @Test
    public void checkBoxesSaveEachChange() {
        MobileLog activity = launch();
        int[] boxes = {R.id.check_box, R.id.check_box_android, R.id.check_box_kernel,
            R.id.check_box_bt};
        String[] keys = {"service_boot_option", "AndroidLog", "KernelLog", "BTLog"};

        // Box i saves key i. Every box starts checked, so the first click stores "false" and the
        // second "true".
        for (int i = 0; i < boxes.length; i++) {
            click(activity, boxes[i]);
            assertEquals(keys[i], "false", Fixtures.settings().getProperty(keys[i]));
            click(activity, boxes[i]);
            assertEquals(keys[i], "true", Fixtures.settings().getProperty(keys[i]));
        }
    }

    @Test
    public void userBuildForcesTheSdCardAndOtherBuildsFollowTheStoredPath() {
        Fixtures.store("log_path", "/data/mobilelog", "log_path_type", "phone");

        // The first launch has no ro.build.type override and is treated as a user build: the phone
        // choice is disabled and the stored type is forced back to "sdcard".
        MobileLog user = launch();
        assertTrue(((RadioButton) user.findViewById(R.id.mobilelog_sd_path)).isChecked());
        assertFalse(user.findViewById(R.id.mobilelog_phone_path).isEnabled());
        assertEquals("sdcard", Fixtures.settings().getProperty("log_path_type"));

        // Stored again because the first launch overwrote log_path_type.
        Fixtures.store("log_path", "/data/mobilelog", "log_path_type", "phone");
        ShadowSystemProperties.override("ro.build.type", "eng");
        MobileLog eng = launch();
        assertTrue(((RadioButton) eng.findViewById(R.id.mobilelog_phone_path)).isChecked());
        assertEquals("phone", Fixtures.settings().getProperty("log_path_type"));
    }

    @Test
    public void startRefusesABadSizeOrNoLogType() {
        MobileLog activity = launch();

        startWithSize(activity, "");
        assertEquals(app.getString(R.string.error_invalid_log_size), latestDialogMessage());
        // Reset so the second check cannot read the dialog left by the first.
        ShadowAlertDialog.reset();
        startWithSize(activity, "-5");
        assertEquals(app.getString(R.string.error_invalid_log_size), latestDialogMessage());

        // Unchecking all three log types makes start show a toast. No service is started and Start
        // stays enabled.
        click(activity, R.id.check_box_android);
        click(activity, R.id.check_box_kernel);
        click(activity, R.id.check_box_bt);
        startWithSize(activity, "10");
        assertEquals("You should select at least one type of Log!",
                ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void startLaunchesTheServiceWithTheSettings() {
        Fixtures.mountSdCard(sdCard, 1024);
        MobileLog activity = launch();

        // The card has 1024 MB free, so 100 MB passes. The service gets the size, the path type
        // and the normal type, and the screen swaps its buttons.
        startWithSize(activity, "100");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.mediatek.mobilelog.MobileLogService", started.getAction());
        assertEquals("100", started.getStringExtra("com.mediatek.mobilelog.LOGSIZE"));
        assertEquals("sdcard", started.getStringExtra("com.mediatek.mobilelog.LOGPATHTYPE"));
        assertEquals("com.mediatek.Service.normal",
                started.getStringExtra("com.mediatek.Service.type"));
        Properties prop = Fixtures.settings();
        assertEquals("service_running", prop.getProperty("service_status"));
        assertEquals("100", prop.getProperty("log_size"));
        assertFalse(activity.findViewById(R.id.start).isEnabled());
        assertTrue(activity.findViewById(R.id.stop).isEnabled());

        // Size "0" with 1024 MB free on the card is sent to the service as "1023".
        startWithSize(activity, "0");
        assertEquals("1023", shadowOf(app).getNextStartedService()
                .getStringExtra("com.mediatek.mobilelog.LOGSIZE"));
    }

    @Test
    public void startRefusesWithoutRoom() {
        MobileLog activity = launch();
        startWithSize(activity, "10");
        // An unmounted card is refused with its path in the message.
        assertEquals("No SD Card:" + sdCard.getPath(), latestDialogMessage());

        Fixtures.mountSdCard(sdCard, 1024);
        // Asking for exactly the free 1024 MB is refused, so the size must be below the free
        // space.
        startWithSize(activity, "1024");
        assertEquals("No Enough Space on SD card:" + sdCard.getPath(), latestDialogMessage());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSystemProperties.override("ro.build.type", "eng");
        Fixtures.store("log_path", "/data/mobilelog", "log_path_type", "phone");
        MobileLog eng = launch();
        // An eng build keeps the phone path, and 500 MB with 500 MB free on the phone is refused
        // the same way.
        startWithSize(eng, "500");
        assertEquals("No Enough Space on Phone", latestDialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopStopsTheServiceAndTheBootOption() {
        MobileLog activity = launch();

        // Stop works even when nothing was started: it stops the service, turns off the boot
        // option and swaps the buttons back.
        click(activity, R.id.stop);

        assertEquals("com.mediatek.mobilelog.MobileLogService",
                shadowOf(app).getNextStoppedService().getAction());
        assertEquals("false", Fixtures.settings().getProperty("service_boot_option"));
        assertTrue(activity.findViewById(R.id.start).isEnabled());
        assertFalse(activity.findViewById(R.id.stop).isEnabled());
    }

    @Test
    public void showAvailableSpaceShowsPhoneAndSdCard() {
        Fixtures.mountSdCard(sdCard, 2048);
        MobileLog activity = launch();

        click(activity, R.id.show_available_space);

        // Two lines, phone first, with the free space in megabytes.
        assertEquals("Phone  : 500 MB\nSd card: 2048 MB", latestDialogMessage());
    }

    @Test
    public void clearLogsEmptiesTheLogFolderOnceConfirmed() throws Exception {
        File logs = new File(sdCard, "mtklog/mobilelog");
        // Two top-level entries, one of them a folder with nested content, so clearing has to
        // remove a whole tree.
        new File(logs, "APLog_1/sub").mkdirs();
        new File(logs, "APLog_1/sub/main_log").createNewFile();
        new File(logs, "kernel_log").createNewFile();
        MobileLog activity = launch();

        click(activity, R.id.clear_logs);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(2, logs.list().length);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deletion runs in the background; the log folder itself must remain, only emptied.
        Fixtures.await(() -> logs.list().length == 0);
        assertTrue(logs.isDirectory());
    }

    @Test
    public void serviceWarningsAndStartBroadcastsReachTheScreen() {
        // With debug.MB.running "1" the screen starts as if the service were running, so Start is
        // disabled.
        SystemProperties.set("debug.MB.running", "1");
        MobileLog activity = launch();
        assertFalse(activity.findViewById(R.id.start).isEnabled());

        Intent damage = new Intent("com.mediatek.mobilelog.SDCARD_DAMAGE");
        damage.putExtra("msg", "SDCARD has damaged");
        app.sendBroadcast(damage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDCARD has damaged", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.start).isEnabled());
        assertFalse(activity.findViewById(R.id.stop).isEnabled());

        // The boot option is stored as off before APLogger_START, so the check shows that the
        // screen turns it back on when the start broadcast arrives.
        Fixtures.store("service_boot_option", "false");
        app.sendBroadcast(new Intent("com.mediatek.mobilelog.APLogger_START"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.start).isEnabled());
        assertTrue(activity.findViewById(R.id.stop).isEnabled());
        assertEquals("true", Fixtures.settings().getProperty("service_boot_option"));
    }
}
