/*
 * Runs MobileLogService against a fake Mobilelogd that listens on a local socket in a temporary
 * folder and records each command it receives. Tests start the service with a type extra, then
 * check the daemon's commands, the broadcasts sent, the stored settings and whether the service
 * stopped itself. Daemon traffic happens off the main thread, so tests wait with Fixtures.await
 * rather than a single idle, and advance main-looper time to fire delayed checks and retries.
 */
package com.mediatek.mobilelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageVolume;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;

import mobilelogd.Mobilelogd;
import mobilelogd.ShadowLocalSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class MobileLogServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Path daemonSocket;
    private File sdCard;
    private StorageVolume volume;
    private Mobilelogd daemon;

    @Before
    public void setUp() throws Exception {
        Fixtures.removeSettings();
        app = RuntimeEnvironment.getApplication();
        File sockets = tmp.newFolder("sockets");
        // ShadowLocalSocket.DIR_PROPERTY is set to the folder in which the fake daemon's socket
        // "mobilelogd" is created.
        System.setProperty(ShadowLocalSocket.DIR_PROPERTY, sockets.getPath());
        daemonSocket = new File(sockets, "mobilelogd").toPath();
        daemon = new Mobilelogd(daemonSocket);
        sdCard = tmp.newFolder("sdcard");
        // The log card has 1024 MB free and the phone's data directory 500 MB; the low-storage
        // test lowers the latter.
        SystemProperties.set("persist.radio.log2sd.path", sdCard.getPath());
        volume = Fixtures.mountSdCard(sdCard, 1024);
        Fixtures.freeSpace(Environment.getDataDirectory(), 500);
    }

    @After
    public void tearDown() throws Exception {
        // Closes whichever daemon the test left in the field, including one made again mid-test.
        daemon.close();
    }

    /**
     * Builds the service with the type extra and runs create and then startCommand with flags 0
     * and start id 1. It then idles the main looper once so posted work runs.
     */
    private ServiceController<MobileLogService> start(String type) {
        Intent intent = new Intent("com.mediatek.mobilelog.MobileLogService");
        intent.putExtra("com.mediatek.Service.type", type);
        ServiceController<MobileLogService> controller =
                Robolectric.buildService(MobileLogService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void awaitCommand(String command) {
        Fixtures.await(() -> daemon.commands().contains(command));
    }

    /**
     * Scans every broadcast in the order sent and keeps the last one with the action, or returns
     * null when there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void normalStartLogsChecksTheDaemonAndStopsOnDestroy() {
        ServiceController<MobileLogService> controller = start("com.mediatek.Service.normal");
        awaitCommand("start");
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals("service_running", Fixtures.settings().getProperty("service_status"));

        // Advancing five seconds of main-looper time fires the service's periodic check, which
        // must send "check" and leave the service running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitCommand("check");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("service_running", Fixtures.settings().getProperty("service_status"));

        controller.destroy();
        // Destroying the service sends "stop" to the daemon, and "die" must never be sent.
        awaitCommand("stop");
        assertFalse(daemon.commands().contains("die"));
    }

    @Test
    public void bootStartCopiesTheBootLogs() {
        start("com.mediatek.Service.BOOT");

        // A boot start must send "copy" to the daemon.
        awaitCommand("copy");
    }

    @Test
    public void ipoBootAndShutdownReachTheDaemon() {
        start("com.mediatek.Service.IPO");
        awaitCommand("IPO_BOOT");

        // The IPO shutdown broadcast is expected to reach the daemon as "IPO_SHUTDOWN".
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN_IPO"));
        shadowOf(Looper.getMainLooper()).idle();
        awaitCommand("IPO_SHUTDOWN");
    }

    @Test
    public void withoutTheDaemonTheStartIsRetriedThenGivenUp() throws Exception {
        // With the daemon closed before the start, every connection attempt fails.
        daemon.close();

        start("com.mediatek.Service.normal");
        // The retries wait on the handler, not on the main thread.
        assertNull(lastBroadcast("com.mediatek.syslogger.action"));
        // Eight seconds of looper time covers all retries. After them the service answers
        // "DaemonUnable" and turns the boot option off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals("DaemonUnable", lastBroadcast("com.mediatek.syslogger.action").getStringExtra("Return"));
        assertEquals("false", Fixtures.settings().getProperty("service_boot_option"));
    }

    @Test
    public void aDaemonThatComesUpDuringTheRetriesIsUsed() throws Exception {
        daemon.close();
        start("com.mediatek.Service.normal");

        // A new daemon on the same socket path takes over while retries are pending, and the next
        // retry within a second must connect and send "start".
        daemon = new Mobilelogd(daemonSocket);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        awaitCommand("start");
    }

    @Test
    public void daemonGoneStopsLoggingAndWarns() throws Exception {
        start("com.mediatek.Service.normal");
        awaitCommand("start");

        // Losing the daemon while logging must lead to an SDCARD_DAMAGE broadcast and a stopped
        // status.
        daemon.close();

        Fixtures.await(() -> lastBroadcast("com.mediatek.mobilelog.SDCARD_DAMAGE") != null);
        assertEquals("service_stopped", Fixtures.settings().getProperty("service_status"));
    }

    @Test
    public void commonUiStopIsAnsweredAndStopsTheService() {
        // A start from CommonUI is answered on the same action once a Stop arrives: To "CommonUI",
        // Return "Normal", after which the service stops itself.
        ServiceController<MobileLogService> controller = start("com.mediatek.Service.commonUI");
        awaitCommand("start");
        Intent stop = new Intent("com.mediatek.syslogger.action");
        stop.putExtra("From", "CommonUI");
        stop.putExtra("To", "MobileLog");
        stop.putExtra("Command", "Stop");

        app.sendBroadcast(stop);
        shadowOf(Looper.getMainLooper()).idle();

        Intent reply = lastBroadcast("com.mediatek.syslogger.action");
        assertEquals("CommonUI", reply.getStringExtra("To"));
        assertEquals("Normal", reply.getStringExtra("Return"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("service_stopped", Fixtures.settings().getProperty("service_status"));
    }

    @Test
    public void ejectingTheLogSdCardStopsTheServiceButAnotherCardDoesNot() throws Exception {
        ServiceController<MobileLogService> controller = start("com.mediatek.Service.normal");
        awaitCommand("start");
        // A second card in another folder; only ejecting the volume at the log path property stops
        // the service.
        StorageVolume other = Fixtures.mountSdCard(tmp.newFolder("sdcard2"), 1024);

        sendEject(other);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        sendEject(volume);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("service_stopped", Fixtures.settings().getProperty("service_status"));
    }

    /**
     * The data URI is the volume's path and the volume itself goes in the extra, then the main
     * looper is idled so the receiver runs.
     */
    private void sendEject(StorageVolume storageVolume) {
        Intent eject = new Intent(Intent.ACTION_MEDIA_EJECT,
                Uri.fromFile(storageVolume.getPathFile()));
        eject.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, storageVolume);
        app.sendBroadcast(eject);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowPhoneStorageOpensTheWarningDialog() {
        // Phone free space drops from 500 MB to 2 MB, so starting must open DialogActivity. The
        // test then builds that activity from the exact intent and checks the extras through the
        // screen.
        Fixtures.freeSpace(Environment.getDataDirectory(), 2);

        start("com.mediatek.Service.normal");

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        DialogActivity activity =
                Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        assertEquals("Warning", activity.getTitle().toString());
        assertEquals("MobileLog is running under Low Storage, may loose some boot logs",
                ((TextView) activity.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lowStorageWhileLoggingToThePhoneStopsTheService() {
        // With logs on the phone, a low-storage broadcast must lead to LOW_STORAGE, the boot
        // option turned off and a self-stop.
        Fixtures.store("log_path_type", "phone");
        ServiceController<MobileLogService> controller = start("com.mediatek.Service.normal");
        awaitCommand("start");

        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(lastBroadcast("com.mediatek.mobilelog.LOW_STORAGE"));
        assertEquals("false", Fixtures.settings().getProperty("service_boot_option"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bootWaitsForAMountedSdCardWithoutHoldingTheMainThread() throws Exception {
        // The log path points at a folder that is not mounted yet, and the mount intent carries an
        // unmounted volume. A thread registers the real mount after one second. The thread must
        // still be alive after the broadcast and idle, which proves the main thread did not block
        // while waiting. After the join, 100 ms of looper time lets the service see the mount and
        // send "copy", and 40 more seconds must not stop it.
        File late = tmp.newFolder("late");
        SystemProperties.set("persist.radio.log2sd.path", late.getPath());
        ServiceController<MobileLogService> controller = start("com.mediatek.Service.BOOT");
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(late));
        mounted.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, new StorageVolumeBuilder("late", late,
                "SD card", UserHandle.SYSTEM, Environment.MEDIA_UNMOUNTED).build());

        Thread mount = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Fixtures.mountSdCard(late, 1024);
        });
        mount.start();

        app.sendBroadcast(mounted);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the main thread waited for the mount", mount.isAlive());
        mount.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        awaitCommand("copy");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bootWithoutTheSdCardGivesUpAfterTheTimeout() {
        // The path is never mounted. The service waits at first, and after 40 seconds it answers
        // "NoSDCard" and stops itself.
        SystemProperties.set("persist.radio.log2sd.path", new File(tmp.getRoot(), "none").getPath());
        ServiceController<MobileLogService> controller = start("com.mediatek.Service.BOOT");
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        assertEquals("NoSDCard", lastBroadcast("com.mediatek.syslogger.action").getStringExtra("Return"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
