/*
 * Tests FileUtility and LOG against Robolectric's external storage, whose mount state each test
 * sets through ShadowEnvironment. setUp mounts storage and points at the APP_Security folder
 * there, which holds both the JPEG pictures and the socket trace file. The last test removes
 * storage to show the trace is skipped without an error.
 */
package com.galdador.android.usecuappsp.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Files on external storage, and the socket trace. */
@RunWith(RobolectricTestRunner.class)
public class FileAndLogTest {
    private File folder;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "APP_Security");
    }

    @Test
    public void onlyAMountedCardCounts() {
        assertTrue(FileUtility.checkSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage counts as no card, as only MEDIA_MOUNTED passes.
        assertFalse(FileUtility.checkSDCard());
    }

    @Test
    public void aJpegIsSavedUnderAppSecurity() throws Exception {
        String path = FileUtility.getJPEGfilepathonSDCard();
        // The file name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(path, path.matches(".*/APP_Security/IMG_\\d{8}_\\d{6}\\.jpg"));
        // Asking for the path creates the folder.
        assertTrue(folder.isDirectory());

        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        assertTrue(FileUtility.saveByteArrayAsJPEG(path, picture));
        assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));
        // a second save overwrites the whole file
        assertTrue(FileUtility.saveByteArrayAsJPEG(path, new byte[] {9}));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aStreamGetsTheBytesReadAndIsClosed() throws Exception {
        File file = new File(folder, "stream.bin");
        // Created here because test order is not fixed, so the JPEG test may not have made the
        // folder yet.
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(file);

        // The count 3 limits what is written to the first three bytes, and the stream passed in is
        // closed afterwards.
        FileUtility.saveStreamFileOnUserData(out, new byte[] {1, 2, 3, 4}, 3);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertFalse(out.getChannel().isOpen());
    }

    @Test
    public void appendLogWritesTheTraceAndDeleteLogClearsIt() throws Exception {
        File trace = new File(folder, "socket_trace.txt");
        // Clearing first keeps leftovers from earlier runs out of the assertion. Each appendLog
        // call adds one line.
        LOG.deleteLog();
        LOG.appendLog("first");
        LOG.appendLog("second");
        assertEquals(Arrays.asList("first", "second"), Files.readAllLines(trace.toPath()));

        LOG.deleteLog();
        assertFalse(trace.exists());
        LOG.appendLog("third");
        assertEquals(Arrays.asList("third"), Files.readAllLines(trace.toPath()));
    }

    @Test
    public void withoutACardTheTraceIsSkippedQuietly() {
        // The trace is deleted while storage is still mounted; only then is the card removed.
        LOG.deleteLog();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        LOG.appendLog("lost");

        assertFalse(new File(folder, "socket_trace.txt").exists());
    }
}
