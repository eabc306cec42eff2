/*
 * Stands in for the system in the app's Robolectric tests: it fixes how long every MediaPlayer
 * track lasts, creates one AudioService and makes any binding to it return that instance's binder.
 * `run` then delivers the queued started-service intents until none remain, sending AudioService's
 * intents to the single instance and each IntentService's intent to a freshly built service. A
 * test constructs Host first, then starts the screen or sends commands, then calls `run` after
 * each step that may have started services.
 */
package com.ixlerel.dev529291.app899475;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app's services under Robolectric: it tells MediaPlayer how long a
 * track lasts, creates AudioService and binds it for real, and hands every intent the app starts a
 * service with to that service.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    Host(int trackMillis) {
        // Every source reports `trackMillis` as its duration with zero preparation delay, so
        // preparing completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any `bindService` to AudioService gets this instance's binder, so a bound screen
        // controls the same service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Starts the player from its launcher intent, then puts this playlist on its screen. */
    ActivityController<Audioplayer_1598986638_c82ed38905> startPlayer(Playlist playlist) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Audioplayer_1598986638_c82ed38905> controller =
                Robolectric.buildActivity(Audioplayer_1598986638_c82ed38905.class, launcher).setup();
        // Lets the binding and other posted work finish before the playlist field is set.
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setField(controller.get(), "playlist", playlist);
        return controller;
    }

    /** Delivers each started service's intent, in order, as the system would, until none is left. */
    void run() {
        // First delivers posted work that may itself start services, so those are in the queue
        // before the loop reads it.
        ShadowLooper.idleMainLooper();
        // The loop idles the main looper after each delivery, so services started by that step are
        // picked up by the next round.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audioService.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildIntentService(ReflectionHelpers.loadClass(Host.class.getClassLoader(), name).asSubclass(IntentService.class), intent)
                        .create().handleIntent();
        }
    }
}
