package com.tapsdk.tapad.internal.network.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;

public final class HeaderUtils {

    private HeaderUtils() {
    }

    /** Each landing header is a Bundle of header name to value; other items are skipped. */
    public static HashMap<String, String> toHeaderMap(List<? extends Parcelable> headers) {
        HashMap<String, String> map = new HashMap<>();
        for (Parcelable item : headers) {
            if (item instanceof Bundle) {
                Bundle bundle = (Bundle) item;
                for (String name : bundle.keySet()) {
                    String value = bundle.getString(name);
                    if (value != null) {
                        map.put(name, value);
                    }
                }
            }
        }
        return map;
    }
}
