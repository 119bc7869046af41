/*
 * Checks that LogSettings writes the defaults when the settings file is missing, keeps an existing
 * file's contents, and always leaves the file readable by others. It also checks that saved
 * properties load back unchanged.
 */
package com.mediatek.mobilelog;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest {

    @Before
    public void setUp() {
        Fixtures.removeSettings();
    }

    @Test
    public void createsDefaultsReadableByOthersAndRoundTrips() throws Exception {
        LogSettings logSettings = new LogSettings(Fixtures.SETTINGS_DIR);

        Properties prop = logSettings.loadConfig();
        assertEquals("true", prop.getProperty("service_boot_option"));
        assertEquals("service_stopped", prop.getProperty("service_status"));
        assertEquals("300", prop.getProperty("log_size"));
        assertEquals("sdcard", prop.getProperty("log_path_type"));
        // A newly created file must have owner read-write and read for everyone else.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(Fixtures.SETTINGS_FILE.toPath())));

        prop.put("log_size", "120");
        logSettings.saveConfig(prop);
        // Properties equality compares every entry, so the loaded map must match the saved map as
        // a whole, not only log_size.
        assertEquals(prop, logSettings.loadConfig());
    }

    @Test
    public void existingFileKeepsItsContentsAndIsMadeReadable() throws Exception {
        Fixtures.store("log_size", "50");
        // Narrowing to owner-only access shows that loading widens the permissions again without
        // rewriting the stored value.
        Files.setPosixFilePermissions(Fixtures.SETTINGS_FILE.toPath(),
                PosixFilePermissions.fromString("rw-------"));

        Properties prop = new LogSettings(Fixtures.SETTINGS_DIR).loadConfig();

        assertEquals("50", prop.getProperty("log_size"));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(Fixtures.SETTINGS_FILE.toPath())));
    }
}
