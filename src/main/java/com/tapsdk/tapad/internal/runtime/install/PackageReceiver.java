package com.tapsdk.tapad.internal.runtime.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

/**
 * Tells the runtime when the subscribed package is added or replaced.
 */
public final class PackageReceiver extends BroadcastReceiver {

    public final String packageName;
    public final int token;

    public PackageReceiver(String packageName, int token) {
        this.packageName = packageName;
        this.token = token;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if ((Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action))
                && data != null && packageName.equals(data.getSchemeSpecificPart())) {
            DirichletRuntime.getInstance().dispatch(22, new int[]{1, token, 0, -1, -1}, packageName);
        }
    }
}
