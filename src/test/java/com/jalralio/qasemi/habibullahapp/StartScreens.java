package com.jalralio.qasemi.habibullahapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example (README), kept out of the test run: the host's part for each launcher entry of
 * the app. It launches the screen from its launcher intent, runs the playlist-service intents that
 * the screen starts, and prints the titles its list shows, on a first and a second launch.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    static List<Intent> launcherIntents() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Intent> intents = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            intents.add(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return intents;
    }

    /** Launches the screen of a launcher intent and runs what it starts until its list settles. */
    @SuppressWarnings("unchecked")
    static AudioplayerScreen launch(Intent launcher, Host host) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        AudioplayerScreen activity = (AudioplayerScreen) Robolectric.buildActivity(screen, launcher).setup().get();
        host.runStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    static List<String> titles(AudioplayerScreen screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = screen.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        for (Intent launcher : launcherIntents()) {
            for (String launch : new String[] {"first launch", "second launch"}) {
                AudioplayerScreen screen = launch(launcher, host);
                System.out.println(screen.getTitle() + " (" + launcher.getComponent().getShortClassName() + "), "
                        + launch + ": " + titles(screen));
            }
        }
    }
}
