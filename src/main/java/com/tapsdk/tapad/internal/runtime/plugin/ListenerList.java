/*
 * Holds an untyped list of entries for callers to fill.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import java.util.ArrayList;

public final class ListenerList {

    public final ArrayList entries = new ArrayList<>();

    public ListenerList() {
    }
}
