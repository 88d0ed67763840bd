/*
 * Indexes StyleApplier clients by id and by name so both keys reach the same client; registering a
 * client whose id or name is already present replaces the earlier entry under that key.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.util.SparseArray;

import java.util.HashMap;

public final class ClientRegistry {

    public static ClientRegistry instance;
    public final SparseArray<StyleApplier> clientsById = new SparseArray<>();
    public final HashMap<String, StyleApplier> clientsByName = new HashMap<>();

    public final void register(StyleApplier client) {
        int id = client.getId();
        String name = client.getName();
        clientsById.put(id, client);
        clientsByName.put(name, client);
    }
}
