package com.tapsdk.tapad.internal.runtime.file;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.install.InstallBridge;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Finds the APKs that ApkDownloader saved in the app's cache: by package name (saved as
 * "package.apk"), or by the MD5 of their content.
 */
public final class CacheFileResolver {

    private CacheFileResolver() {
    }

    public static File directory(Context context) {
        return new File(context.getCacheDir(), "dirichlet_apk");
    }

    public static File resolve(Context context, JSONObject query) {
        File dir = directory(context);
        String packageName = query.optString("package_name", "");
        if (InstallBridge.packagePattern.matcher(packageName).matches()) {
            File apk = new File(dir, packageName + ".apk");
            if (apk.isFile()) {
                return apk;
            }
        }
        String md5 = query.optString("apk_md5", "");
        File[] files = dir.listFiles((d, name) -> name.endsWith(".apk"));
        if (md5.isEmpty() || files == null) {
            return null;
        }
        for (File file : files) {
            if (md5.equalsIgnoreCase(md5(file))) {
                return file;
            }
        }
        return null;
    }

    /** The file's MD5 in lower-case hex, or "" when it can't be read. */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
