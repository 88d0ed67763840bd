package com.tapsdk.tapad.internal.runtime.plugin;

import java.util.List;

public interface RegistryObserver {
    void onItemsChanged(List items);
}
