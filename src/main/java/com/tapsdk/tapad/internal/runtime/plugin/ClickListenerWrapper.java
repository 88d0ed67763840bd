/*
 * Wraps a click listener so that, when the target view carries a click-source tag, the listener
 * stored in that tag runs before the given one; otherwise the listener comes back unchanged.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import com.tapsdk.tapad.R;

public abstract class ClickListenerWrapper {

    public static View.OnClickListener wrapClickListener(View.OnClickListener listener, View targetView) {
        if (listener == null || targetView.getTag(R.id.tapad_dirichlet_provider_click_source_tag) == null) {
            return listener;
        } else {
            return (View v) -> {
                // The tag is read again at click time, so a later tag change applies; a tag value
                // that is not a listener is skipped, but the given listener still runs.
                Object originalSource = v.getTag(R.id.tapad_dirichlet_provider_click_source_tag);
                if (originalSource instanceof View.OnClickListener) {
                    ((View.OnClickListener) originalSource).onClick(v);
                }
                listener.onClick(v);
            };
        }
    }
}
