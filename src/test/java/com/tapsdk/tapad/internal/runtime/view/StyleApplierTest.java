/*
 * Tests of StyleApplier.applyStyle, which sets one style on a view from a string value and returns
 * true when it handles the key, and of ClientRegistry registering a client by id and by name. The
 * last argument scales length values: elevation 5 at 2.5 gives 12.5, which comes back as 13, and
 * borderRadius 4 at 2 gives 8. Opacity is used as given.
 */
package com.tapsdk.tapad.internal.runtime.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleApplierTest {

    @Test
    public void appliesCommonStylesAndLeavesOthers() {
        View view = new View(RuntimeEnvironment.getApplication());
        assertTrue(StyleApplier.applyStyle(view, "elevation", "5", 2.5f));
        assertEquals(13f, view.getElevation(), 0f);
        assertTrue(StyleApplier.applyStyle(view, "opacity", "0.5", 2f));
        assertEquals(0.5f, view.getAlpha(), 0f);
        assertTrue(StyleApplier.applyStyle(view, "borderRadius", "4", 2f));
        // borderRadius puts a GradientDrawable behind the view, and later background changes reuse
        // that same drawable.
        GradientDrawable background = (GradientDrawable) view.getBackground();
        assertEquals(8f, background.getCornerRadius(), 0f);
        // Recolouring keeps the radius set before.
        assertTrue(StyleApplier.applyStyle(view, "backgroundColor", "#FF0000", 2f));
        assertSame(background, view.getBackground());
        assertEquals(Color.RED, background.getColor().getDefaultColor());
        assertEquals(8f, background.getCornerRadius(), 0f);
        // An unparseable colour still counts as handled and sets the background to transparent.
        assertTrue(StyleApplier.applyStyle(view, "backgroundColor", "not a colour", 2f));
        assertEquals(Color.TRANSPARENT, background.getColor().getDefaultColor());
        // fontSize is not handled here, so the call returns false.
        assertFalse(StyleApplier.applyStyle(view, "fontSize", "12", 2f));
    }

    @Test
    public void registerFilesClientByIdAndName() {
        ClientRegistry registry = new ClientRegistry();
        StyleApplier client = new StyleApplier() {
            @Override public int getId() { return 7; }
            @Override public String getName() { return "banner"; }
        };
        // register files the client under both getId() and getName(), so either key finds the same
        // object.
        registry.register(client);
        assertSame(client, registry.clientsById.get(7));
        assertSame(client, registry.clientsByName.get("banner"));
    }
}
