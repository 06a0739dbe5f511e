/*
 * Launches MainActivity three times on one resource root, changing files between launches, to
 * check where each state routes and which paths are stored once the game is reached.
 */
package com.gallemex.gallemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both routes finish the launcher; the returned name is the class of the activity it started.
     */
    private static String launch() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * With no files the launch goes to install. Game data plus a version 2 manifest without
     * .installed still needs install; writing .installed as 2 lets the launch start PalActivity.
     */
    @Test public void routesFirstLaunchToInstallAndAReadyGameToPalWithItsPaths() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String root = MainActivity.resourceRoot(app);
        assertEquals(InstallActivity.class.getName(), launch());

        File pack = new File(root, "hd2d_pack");
        pack.mkdirs();
        new File(root, "game").mkdirs();
        Files.writeString(new File(root, "game/Sss.mkf").toPath(), "data");
        Files.writeString(new File(pack, "manifest.json").toPath(), "{\"version\":\"2\"}");
        assertEquals(InstallActivity.class.getName(), launch());
        Files.writeString(new File(pack, ".installed").toPath(), "2");
        assertEquals(PalActivity.class.getName(), launch());

        // These values come from restoreAppPaths, which runs only on the route to PalActivity.
        SharedPreferences p = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        assertEquals(new File(root, "game").getPath(), p.getString(MainActivity.KEY_GAME, null));
        assertEquals(pack.getPath(), p.getString(MainActivity.KEY_ART, null));
    }
}
