package com.mediatek.mobilelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileLogBroadcastReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        Fixtures.removeSettings();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceWhenTheBootOptionIsOn() {
        Intent started = send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(MobileLogService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        assertEquals("com.mediatek.Service.BOOT",
                started.getStringExtra("com.mediatek.Service.type"));
        assertEquals("true", started.getStringExtra("com.mediatek.mobilelog.DEVICEBOOTUP"));
    }

    @Test
    public void bootWithTheOptionOffResetsAStaleStatus() {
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
}
