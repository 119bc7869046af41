/*
 * Sends broadcasts through the application so that the manifest receivers run, then checks which
 * service start, if any, each one causes and what the receiver does to the stored settings. Each
 * test starts without a settings file, so the defaults apply unless a test stores its own values.
 */
package com.mediatek.mobilelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.storage.StorageVolume;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileLogBroadcastReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        Fixtures.removeSettings();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idles the main looper so the receiver runs, then returns the next started service or null.
     * Reading it consumes it, so each call sees only starts caused since the last call.
     */
    private Intent send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceWhenTheBootOptionIsOn() {
        // Defaults have service_boot_option "true", so boot starts the service with type BOOT and
        // DEVICEBOOTUP "true".
        Intent started = send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The class is checked by resolving the started intent through the package manager.
        assertEquals(MobileLogService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        assertEquals("com.mediatek.Service.BOOT",
                started.getStringExtra("com.mediatek.Service.type"));
        assertEquals("true", started.getStringExtra("com.mediatek.mobilelog.DEVICEBOOTUP"));
    }

    @Test
    public void bootWithTheOptionOffResetsAStaleStatus() {
        // A "service_running" status left from before the reboot must be reset to stopped when the
        // boot option is off and nothing starts.
        Fixtures.store("service_boot_option", "false", "service_status", "service_running");

        assertNull(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals("service_stopped", Fixtures.settings().getProperty("service_status"));
    }

    @Test
    public void commonUiStartCommandStartsTheService() {
        Intent command = new Intent("com.mediatek.syslogger.action");
        command.putExtra("From", "CommonUI");
        command.putExtra("To", "MobileLog");
        command.putExtra("Command", "Start");

        Intent started = send(command);

        assertEquals("com.mediatek.Service.commonUI",
                started.getStringExtra("com.mediatek.Service.type"));
    }

    @Test
    public void sdMountStartsTheServiceExceptRightAfterBoot() throws Exception {
        File sdCard = tmp.newFolder("sdcard");
        // The log card is the volume mounted at the folder named by this property, so the volume
        // below uses the same folder.
        SystemProperties.set("persist.radio.log2sd.path", sdCard.getPath());
        StorageVolume volume = Fixtures.mountSdCard(sdCard, 1024);
        // Robolectric registers manifest receivers with their actions only, not the data scheme,
        // so the intent goes without its file: data here.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        mounted.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume);
        // Boot goes first; its service start is read and discarded so that the mount checks see
        // only their own result.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The first mount right after boot starts nothing, and the same mount sent again starts
        // the service.
        assertNull(send(mounted));
        Intent started = send(mounted);

        assertEquals("com.mediatek.Service.sdmounted",
                started.getStringExtra("com.mediatek.Service.type"));
    }
}
