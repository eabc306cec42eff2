/*
 * Checks what the base activity's toolbar set-up does to the player. One test reads the colour of
 * the music controls' background and the track title's text colour. The other masks the action
 * bar's display options with DISPLAY_HOME_AS_UP.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The base activity's toolbar set-up as the player screen, the app's launcher, gets it. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarSwatchTest {
    /**
     * A Host is constructed before the activity is built, as the other tests here do, and is not
     * kept.
     */
    private static Audioplayer_1598986638_c82ed38905 start() {
        new Host(1000);
        return Robolectric.buildActivity(Audioplayer_1598986638_c82ed38905.class).setup().get();
    }

    @Test
    public void theToolbarColourReachesThePlayerControls() {
        Audioplayer_1598986638_c82ed38905 player = start();
        // the toolbar is drawn in the theme's colorPrimary; the player paints its controls' bar with it
        ColorDrawable controls = (ColorDrawable) player.findViewById(R.id.music_controls).getBackground();
        // 0xFF3F51B5 is a fully opaque colour. It is a negative int, just as getColor's result is,
        // so the two compare equal.
        assertEquals(0xFF3F51B5, controls.getColor());
        // and tints them with the text colour that reads on it: white on this indigo
        assertEquals(Color.WHITE, ((TextView) player.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void thePlayerIsNotItsOwnParent() {
        // activity_000_classes names only the player itself, so it shows no Up
        assertEquals(0, start().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
