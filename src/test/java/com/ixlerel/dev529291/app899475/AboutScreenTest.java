/*
 * Robolectric tests that start the About activity through a launcher intent and check what it
 * shows and what it starts. start takes the activity through its full lifecycle with setup, and
 * showsUp reads the action bar's up flag. Each test then inspects started activities and toasts
 * through Robolectric's shadows. The expected texts, the visible link buttons and the up target
 * come from the app's resources and manifest, so changing those means changing these assertions.
 */
package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The About screen started as the launcher starts it, on the app's own manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    /**
     * The class the manifest declares as the About screen's parent. The up test expects an intent
     * to it, then removes it.
     */
    private static final String PLAYER = "com.ixlerel.dev529291.app899475.Audioplayer_1598986638_c82ed38905";

    private About_1598985930_2653fee768 start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(About_1598985930_2653fee768.class, launcher).setup().get();
    }

    private static boolean showsUp(About_1598985930_2653fee768 about) {
        // DISPLAY_HOME_AS_UP is one bit among the display options, so it is tested with a mask.
        return (about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void showsItsTextsAndTheButtonsOfTheUrlsSetAndOpensATappedOne() {
        About_1598985930_2653fee768 about = start();
        assertEquals("About", about.getSupportActionBar().getTitle());
        assertEquals("Jane Example", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
        TextView description = about.findViewById(R.id.description);
        // rendered from HTML: the markup is gone
        assertEquals("Audio Player plays the tracks of its playlist, streams and downloads.", description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());

        // Only links whose URLs are set show their buttons: two are visible and two are gone.
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsFacebook).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsWebsite).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsTwitter).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsLinkedIn).getVisibility());

        about.findViewById(R.id.aboutUsFacebook).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only what was
        // started since the previous one.
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/example"), opened.getData());

        // a special URL goes out with its own action
        about.openUrl("tel:5551234");
        assertEquals(Intent.ACTION_DIAL, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void aUrlNoAppCanOpenGivesItsToast() {
        About_1598985930_2653fee768 about = start();
        // With checkActivities(true), startActivity throws ActivityNotFoundException for any
        // intent no registered activity resolves, which produces the toasts below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        about.findViewById(R.id.aboutUsWebsite).performClick();
        // A failed plain link shows the generic toast.
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());

        about.openUrl("mailto:jane@example.com");
        // A failed special link names the link in its toast instead.
        assertEquals("Failed to open mailto:jane@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upLeadsToTheDeclaredParentAndIsHiddenWithoutOne() {
        About_1598985930_2653fee768 about = start();
        assertTrue(showsUp(about));
        // Pressing home starts the declared parent and finishes the About screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(about).getNextStartedActivity();
        assertEquals(PLAYER, up.getComponent().getClassName());
        assertTrue(about.isFinishing());

        // Once the parent is removed from the package manager, a newly started About screen no
        // longer shows up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(RuntimeEnvironment.getApplication(), PLAYER));
        assertFalse(showsUp(start()));
    }
}
