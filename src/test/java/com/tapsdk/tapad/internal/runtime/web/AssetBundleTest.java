/*
 * Checks AssetBundle.create and sourceList using in-memory zips in which every entry holds its own
 * name as its bytes, so a lookup shows which archive entry a normalized path came from.
 */
package com.tapsdk.tapad.internal.runtime.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AssetBundleTest {

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void createNormalizesPathsAndRefusesBadArchives() throws Exception {
        // The leading "/./" on the entrypoint and the "./" on the archive entry are both dropped:
        // "./site/a.js" is stored under "site/a.js", and its bytes still read "./site/a.js".
        AssetBundle bundle = AssetBundle.create("/./site/index.html", zip("site/index.html", "./site/a.js"));
        assertEquals("site/index.html", bundle.entrypoint);
        assertEquals("./site/a.js", new String(bundle.entries.get("site/a.js")));
        assertEquals("WEB_CREATIVE_ARCHIVE_PATH_INVALID",
                assertThrows(Exception.class, () -> AssetBundle.create("index.html", zip("index.html", "a/../../x"))).getMessage());
        assertEquals("WEB_CREATIVE_ENTRYPOINT_MISSING",
                assertThrows(Exception.class, () -> AssetBundle.create("main.html", zip("index.html"))).getMessage());
        assertEquals("WEB_CREATIVE_ARCHIVE_INVALID",
                assertThrows(Exception.class, () -> AssetBundle.create("index.html", "plain text".getBytes())).getMessage());
        // sourceList joins the set in insertion order with a space before each source, and an
        // empty set gives an empty string.
        assertEquals(" https://a.example/x https://b.example/y",
                AssetBundle.sourceList(new LinkedHashSet<>(List.of("https://a.example/x", "https://b.example/y"))));
        assertEquals("", AssetBundle.sourceList(new LinkedHashSet<>()));
    }
}
