package com.tapsdk.tapad.internal.runtime.view;

public interface StyleTarget {
    int getId();

    String getName();
}
