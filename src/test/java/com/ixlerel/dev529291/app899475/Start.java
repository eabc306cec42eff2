/*
 * Runs the app end to end under Robolectric and reports what a user would see, as printed text and
 * as a PNG. The test finds the launcher activity in the manifest, starts it, and calls Host's run
 * before reading anything. print and text do the reading, and any view that is not VISIBLE comes
 * out as "(hidden)". On the player screen it prints once, taps the first row, runs the main looper
 * and Host again, and prints again so the two states can be compared. The decor view is drawn
 * last, once everything has settled.
 */
package com.ixlerel.dev529291.app899475;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a user would, with Robolectric as Android's host: the launcher activity chosen
 * through the manifest, on the app's own resources and assets. For the player it lets the playlist
 * appear, taps the first track and prints the screen; with -Dscreen=about it opens the About screen.
 * Either way it writes a PNG of the screen into target/.
 * Run: mvn -q test -Dtest=Start [-Dscreen=about]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        // Any value other than "about" takes the player path, not only "player".
        String screen = System.getProperty("screen", "player");
        // Each shipped track lasts one second.
        Host host = new Host(1000);
        Application app = host.app;

        // setPackage limits the query to this app's own launcher activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Intent intent = null;
        // If two launchers match, the last one wins. If none match, intent stays null and the
        // Class.forName step below fails with a NullPointerException.
        for (ResolveInfo info : launchers) {
            boolean about = info.activityInfo.name.contains("About");
            // With screen "player", an activity named like Audioplayer_… gives about=false, false
            // == false, so it is chosen. The About activity gives true == false, so it is skipped.
            if (about == screen.equals("about"))
                intent = new Intent(launch).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // its views are laid out before they are read.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
        host.run();

        System.out.println("Screen:  " + activity.getClass().getSimpleName());
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        if (screen.equals("about")) {
            print(activity, "Name", R.id.name);
            print(activity, "Title", R.id.title);
            print(activity, "Text", R.id.description);
            // Each social button is listed by its resource entry name rather than a label.
            for (int id : new int[] { R.id.aboutUsFacebook, R.id.aboutUsTwitter, R.id.aboutUsGooglePlus, R.id.aboutUsLinkedIn, R.id.aboutUsWebsite })
                System.out.println("Button:  " + app.getResources().getResourceEntryName(id) + (activity.findViewById(id).getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        } else {
            RecyclerView list = activity.findViewById(R.id.recycler);
            printPlayer(activity, list);
            System.out.println("-- tap the first track --");
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // this relies on the first pass having shown the list.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run();
            // Advances the main looper by 500 ms so that delayed posts due within that time run,
            // with Host run on either side.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            host.run();
            printPlayer(activity, list);
        }
        String png = "target/" + screen + ".png";
        View decor = activity.getWindow().getDecorView();
        // The decor size comes from the w360dp-h640dp qualifier. NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void printPlayer(Activity activity, RecyclerView list) {
        print(activity, "Track", R.id.track_title);
        System.out.println("Time:    " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // A visible play button means playback is stopped, so the line reads "play". Otherwise it
        // reads "pause".
        System.out.println("Button:  " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
        // Only rows that are currently attached are counted; off-screen items are not. The
        // activated row is marked with "  <".
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + i + ":   " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()
                    + (list.getChildAt(i).isActivated() ? "  <" : ""));
    }

    private static void print(Activity activity, String label, int id) {
        // %-9s pads "Label:" to nine characters, so values line up under "Screen:  " and "Toolbar:
        // ".
        System.out.println(String.format("%-9s", label + ":") + text(activity, id));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }
}
