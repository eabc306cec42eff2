package com.ixlerel.dev529291.app899475;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void playerLayoutInflatesWithTheAppTheme() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        View root = activity.getLayoutInflater().inflate(R.layout.audio_main, null);
        assertTrue(root.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
    }
}
