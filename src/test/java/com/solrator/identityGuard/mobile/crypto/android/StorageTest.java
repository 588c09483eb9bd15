package com.solrator.identityGuard.mobile.crypto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.crypto.spec.SecretKeySpec;

/** The device key's salt file and the keyed file writes that stored tokens rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void unreadableSaltIsKeptAndReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceKeyManager.init(context);
        DeviceKeyManager.reinit();
        // A valid usage row, then a salt row that is too short.
        FileUtils.writeDataToFile(context, "key1storage",
                new byte[][] {{1}, new byte[4], new byte[16], new byte[16], new byte[16]});
        byte[] stored = Files.readAllBytes(context.getFileStreamPath("key1storage").toPath());

        assertThrows(Exception.class, DeviceKeyManager::getInstance);
        assertArrayEquals(stored, Files.readAllBytes(context.getFileStreamPath("key1storage").toPath()));
        DeviceKeyManager.reinit();
    }

    @Test
    public void failedLastBlockWriteIsReported() {
        // Storage that takes the IV but no cipher block, as when it fills up.
        Context full = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
                return new FileOutputStream(new File(getFilesDir(), name)) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        throw new IOException("No space left on device");
                    }
                };
            }
        };
        assertThrows(IOException.class, () -> FileUtils.writeStringToFile(full, "identity", new SecretKeySpec(new byte[16], "AES"), "short"));
    }
}
