/*
 * Keeps a list of items and a list of observers. notifyChanged gives each observer the same
 * read-only snapshot of the items. isDescendant tests view ancestry.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ViewListenerRegistry {

    public final ArrayList items = new ArrayList<>();
    public final ArrayList<RegistryObserver> observers = new ArrayList<>();

    public ViewListenerRegistry() {
    }

    public final void notifyChanged() {
        // Both lists are copied first, so observers that change items or observers during the loop
        // neither affect this pass nor trigger ConcurrentModificationException.
        List items = this.items.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(this.items));
        ArrayList<RegistryObserver> callbacks = new ArrayList<>(observers);
        int count = callbacks.size();
        for (int i = 0; i < count; i++) {
            callbacks.get(i).onItemsChanged(items);
        }
    }

    /**
     * Walks up the parents from child; a view counts as its own descendant, and the walk stops at
     * a non-View parent such as the root's.
     */
    public static boolean isDescendant(View child, View parent) {
        View current = child;
        while (current != null) {
            if (current == parent) {
                return true;
            }
            ViewParent viewParent = current.getParent();
            current = viewParent instanceof View ? (View) viewParent : null;
        }
        return false;
    }
}
