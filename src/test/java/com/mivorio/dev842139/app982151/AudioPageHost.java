/*
 * Stands in for the Android host in the audio page tests. The constructor sets up storage, the
 * player's fake media and the one AudioService instance. It also registers that instance's binder,
 * so any bindService to AudioService reaches it. open builds a page through its whole start-up and
 * then calls runServices, which drains the started-service queue: AudioService intents go to the
 * same instance, and each other intent gets a fresh IntentService. elapse advances the main
 * looper's clock, and tearDown destroys the service at the end.
 */
package com.mivorio.dev842139.app982151;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the audio page tests: mounted storage, a MediaPlayer whose every
 * source lasts 10 s, the playback service bound and started as Android would, and the services a
 * page starts run in turn.
 */
class AudioPageHost {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController;
    final AudioService audioService;

    AudioPageHost() {
        // Pages that check for mounted external storage see it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports a 10000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        // onBind(null) is taken once here, and every later bind to this component gets that
        // binder, so the page and the test talk to one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Opens the page as the home page does, and runs what it starts (its playlist load, its binding). */
    <T extends MivorioActivity> ActivityController<T> open(Class<T> page) {
        return open(page, new Intent(app, page));
    }

    <T extends MivorioActivity> ActivityController<T> open(Class<T> page, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        runServices();
        return controller;
    }

    /** Runs every service started so far, in order, until none is left, then the main looper's work. */
    @SuppressWarnings("unchecked")
    void runServices() {
        // Work the page posted during setup may be what starts the services, so it runs first.
        shadowOf(getMainLooper()).idle();
        // Looping until the queue is empty also runs services started by the services handled
        // here.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The flags and startId are fixed at 0 and 1 for every command.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
                    // Each other service gets a fresh instance that handles the one intent and is
                    // then destroyed.
                    Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    // An unknown service class fails the test rather than being skipped.
                    throw new AssertionError(e);
                }
            }
            // Results the service posted back are delivered before the next intent is handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Lets the given time pass on the main looper (playback progress, end of a track, the blinker). */
    void elapse(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void tearDown() {
        audioController.destroy();
    }
}
