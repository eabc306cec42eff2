/*
 * Places the app's custom list widgets on a started activity and checks two behaviours. The column
 * grid fits its span count to its width, and the player's DetachingRecyclerView lets go of its
 * adapter when it leaves the window. A last test reads Glide's decode format through reflection.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The app's list widgets placed on a started screen, and its Glide configuration. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnGridFitsItsSpanCountToTheWidth() {
        // The About screen only hosts the list. The qualifiers give 360 dp at xxhdpi, three pixels
        // per dp, so 1080 px.
        ViewGroup content = Robolectric.buildActivity(About_1598985930_2653fee768.class).setup().get().findViewById(android.R.id.content);
        RecyclerView recycler = new RecyclerView(content.getContext());
        // 2 is the expected span the manager starts from.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(content.getContext(), 2);
        recycler.setLayoutManager(layoutManager);
        content.addView(recycler);
        // Idling the main looper runs the layout pass that gives the list its width.
        ShadowLooper.idleMainLooper();
        // the file's example: dpi 480, expected span 2, width 1080 gives 5
        assertEquals(1080, recycler.getWidth());
        assertEquals(5, layoutManager.getSpanCount());
        // attached again, it fits the span it was given, not the one it computed
        content.removeView(recycler);
        // Re-attaching triggers a fresh fit, which must start from the span passed to the
        // constructor.
        content.addView(recycler);
        ShadowLooper.idleMainLooper();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void thePlayersListDropsItsAdapterWhenItLeavesTheWindow() {
        new Host(1000);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity player = Robolectric.buildActivity(Audioplayer_1598986638_c82ed38905.class, launcher).setup().get();
        DetachingRecyclerView recycler = player.findViewById(R.id.recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideAppliesTheConfigurationWhenFirstUsed() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached through reflection. getDeclaredMethod
        // throws if it is absent.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
