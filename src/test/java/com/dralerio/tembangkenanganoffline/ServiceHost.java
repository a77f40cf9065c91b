package com.dralerio.tembangkenanganoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part for a screen under Robolectric, which records the services a screen starts or
 * binds and runs none: one real AudioService and AudioCacheService that the screens bind, and
 * every started intent handed to a real service instance.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created here and live until close destroys them; every screen binds to
     * these same instances.
     */
    private final ServiceController<AudioService> audioController =
            Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController =
            Robolectric.buildService(AudioCacheService.class).create();
    final AudioService audio = audioController.get();
    final AudioCacheService cache = cacheController.get();
    /** The actions of the started intents run so far. */
    final List<String> handled = new ArrayList<>();
    /** The intents the screens bind with, which Robolectric also records as started. */
    private final List<Intent> binds = new ArrayList<>();

    ServiceHost() {
        // Every track plays for ten seconds; background tasks run at once, their results posted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // With this executor a task's background work runs on the calling thread, and its result
        // waits on the main looper until run idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowApplication shadow = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        for (String action : new String[] {"START", "PLAY"}) {
            binds.add(new Intent("com.dralerio.tembangkenanganoffline.audio.action." + action, null, app,
                    AudioService.class));
            // The intent just added, answered with the audio service's binder.
            shadow.setComponentNameAndServiceForBindServiceForIntent(binds.get(binds.size() - 1),
                    audioName, audio.onBind(null));
        }
        binds.add(new Intent(app, AudioCacheService.class));
        // Index 2 holds only because the loop above adds exactly two intents first.
        shadow.setComponentNameAndServiceForBindServiceForIntent(binds.get(2),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Delivers what is posted and runs every started service intent, until none is left. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Binds are also recorded as starts, so the cache intent, which has no action, and the
            // START audio intent are skipped here.
            if (intent.getAction() == null ? intent.filterEquals(binds.get(2))
                    : intent.getAction().endsWith(".START") && intent.filterEquals(binds.get(0))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            handled.add(intent.getAction());
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 0);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 0);
            } else {
                // Any other component must be an IntentService class; Class.forName throws if it
                // cannot be loaded.
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                        .create().handleIntent();
            }
            // Idling after each intent delivers what it posted, which may start more services that
            // this loop then takes up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Ends the services, so that their receivers leave the local broadcast manager, which
     * outlives a test.
     */
    void close() {
        audioController.destroy();
        cacheController.destroy();
    }
}
