package com.tapsdk.tapad.internal.runtime.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a web creative's zip archive, by normalized path, and the page to open first.
 */
public final class AssetBundle {

    public final Map<String, byte[]> entries;
    public final String entrypoint;

    private AssetBundle(Map<String, byte[]> entries, String entrypoint) {
        this.entries = entries;
        this.entrypoint = entrypoint;
    }

    /** Throws with a WEB_CREATIVE_... code as its message, which loadPackage reports as it is. */
    public static AssetBundle create(String entrypoint, byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                for (String segment : entry.getName().split("/")) {
                    if (segment.equals("..")) {
                        throw new Exception("WEB_CREATIVE_ARCHIVE_PATH_INVALID");
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                }
                entries.put(normalizePath(entry.getName()), out.toByteArray());
            }
        } catch (IOException e) {
            throw new Exception("WEB_CREATIVE_ARCHIVE_INVALID", e);
        }
        // Data that is not a zip archive reads as one without entries.
        if (entries.isEmpty()) {
            throw new Exception("WEB_CREATIVE_ARCHIVE_INVALID");
        }
        String start = normalizePath(entrypoint);
        if (!entries.containsKey(start)) {
            throw new Exception("WEB_CREATIVE_ENTRYPOINT_MISSING");
        }
        return new AssetBundle(entries, start);
    }

    /** The path without its leading slashes and without "." segments: "/./a/./b.js" gives "a/b.js". */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/", -1)) {
            if (segment.equals(".") || (segment.isEmpty() && normalized.length() == 0)) {
                continue;
            }
            if (normalized.length() > 0) {
                normalized.append('/');
            }
            normalized.append(segment);
        }
        return normalized.toString();
    }

    /** Each URL with a space before it, for the content security policy; "" for none. */
    public static String sourceList(Set<String> urls) {
        StringBuilder sources = new StringBuilder();
        for (String url : urls) {
            sources.append(' ').append(url);
        }
        return sources.toString();
    }
}
