/*
 * Checks FileStore's path rules and its bounded text reading. resolve maps a file URI or an
 * absolute path to a File. validatePath refuses anything but an absolute local path without parent
 * segments. readText refuses files that are missing, empty, over the byte limit or not valid
 * UTF-8.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    @Test
    public void acceptsOnlyLocalPathsThatStayInside() throws IOException {
        // Percent escapes in the file URI are decoded, so %20 becomes a space.
        assertEquals(new File("/data/a b.json"), FileStore.resolve("file:///data/a%20b.json"));
        assertEquals(new File("/data/x"), FileStore.resolve("/data/x"));
        assertThrows(IOException.class, () -> FileStore.validatePath("data/x"));
        assertThrows(IOException.class, () -> FileStore.validatePath("https://host/x"));
        assertThrows(IOException.class, () -> FileStore.validatePath("/data/../etc/passwd"));
        assertThrows(IOException.class, () -> FileStore.validatePath("file:///data/../x"));
        assertThrows(IOException.class, () -> FileStore.validatePath(null));
    }

    @Test
    public void readTextRefusesMissingEmptyLargeAndInvalidFiles() throws IOException {
        File file = File.createTempFile("text", ".txt");
        Files.write(file.toPath(), "你好".getBytes("UTF-8"));
        // Each of the two characters takes 3 UTF-8 bytes, so a 6-byte limit passes and 5 fails:
        // the limit counts bytes, not characters.
        assertEquals("你好", FileStore.readText(6, file.getPath()));
        assertThrows(IOException.class, () -> FileStore.readText(5, file.getPath()));
        // 0xC3 starts a two-byte UTF-8 sequence, but 0x28 is not a continuation byte, so decoding
        // must fail.
        Files.write(file.toPath(), new byte[]{(byte) 0xC3, 0x28});
        assertThrows(IOException.class, () -> FileStore.readText(100, file.getPath()));
        Files.write(file.toPath(), new byte[0]);
        assertThrows(IOException.class, () -> FileStore.readText(100, file.getPath()));
        file.delete();
        assertThrows(IOException.class, () -> FileStore.readText(100, file.getPath()));
    }
}
