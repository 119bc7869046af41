/*
 * Static helpers shared by the tests. The settings file sits at a fixed path and is always read
 * and written through a new LogSettings, so every call sees what is on disk. The storage helpers
 * register a mounted volume with the StorageManager shadow and free space with ShadowStatFs. await
 * pumps the main looper while background threads finish their work.
 */
package com.mediatek.mobilelog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Shared set-up: the settings file at its fixed path, the SD card volume and free space. */
final class Fixtures {
    /**
     * LogSettings is built with this directory, and removeSettings deletes the file inside it, so
     * the two must name the same place.
     */
    static final String SETTINGS_DIR = "/data/data/com.mediatek.mobilelog/files";
    static final File SETTINGS_FILE = new File(SETTINGS_DIR, "MobileLogSettings.xml");

    private Fixtures() {
    }

    /** Removes the settings file, so the next LogSettings writes the defaults. */
    static void removeSettings() {
        SETTINGS_FILE.delete();
    }

    static Properties settings() {
        return new LogSettings(SETTINGS_DIR).loadConfig();
    }

    /** Stores the given key/value pairs over the current settings. */
    static void store(String... keyValues) {
        LogSettings logSettings = new LogSettings(SETTINGS_DIR);
        Properties prop = logSettings.loadConfig();
        for (int i = 0; i < keyValues.length; i += 2) {
            prop.put(keyValues[i], keyValues[i + 1]);
        }
        logSettings.saveConfig(prop);
    }

    /** Registers free space, in MB, for a path (StatFs). */
    static void freeSpace(File path, int megabytes) {
        // Integer arithmetic: 1 MB divided by the block size gives the blocks per megabyte, which
        // is exact only when the block size divides 1 MB. The product with megabytes is an int.
        int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        // The total is twice the free count, so the volume looks half full; free and available
        // blocks are equal.
        ShadowStatFs.registerStats(path, blocks * 2, blocks, blocks);
    }

    /** Adds a mounted volume at the path and gives it the free space. */
    static StorageVolume mountSdCard(File path, int freeMegabytes) {
        StorageVolume volume = new StorageVolumeBuilder("sd", path, "SD card",
                UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build();
        Context context = RuntimeEnvironment.getApplication();
        // Adding the volume to the application's StorageManager shadow lets code that lists
        // volumes find it as mounted.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume);
        freeSpace(path, freeMegabytes);
        return volume;
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    static void await(BooleanSupplier condition) {
        // Wall-clock deadline of 5000 ms, checked before every pump.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks that background threads have posted to the main looper; the 10 ms sleep
            // gives those threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
