// Stand-in for the ad SDK's install host activity (not rebuilt): it hands the APK to the system
// installer and finishes; a missing file is reported to the runtime as a failed install.
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.File;

public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {

    public static final int FAIL_FILE_MISSING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int token = getIntent().getIntExtra("install_session_token", 0);
        String path = getIntent().getStringExtra("install_file_path");
        File apk = path == null ? null : new File(path);
        if (apk == null || !apk.isFile()) {
            DirichletRuntime.getInstance().dispatch(22, new int[]{2, token, FAIL_FILE_MISSING, -1, -1}, "install file missing");
        } else {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        }
        finish();
    }
}
