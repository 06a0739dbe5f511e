/*
 * Runs the launcher under Robolectric and follows the chain of activities it leads to, printing
 * each name. Each started intent is built and set up as the next activity, until one starts
 * nothing. A file named by -Dpack is first copied into the external files folder, where the
 * install screen looks for a pack.
 */
package com.gallemex.gallemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=AppStart -Dpack=FILE (FILE
 * optional). Prints each activity started and each status text the install screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        String pack = System.getProperty("pack", "");
        if (!pack.isEmpty()) {
            File f = new File(pack);
            File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            // Files.copy without REPLACE_EXISTING fails when a file of that name is already there.
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        System.out.println("started MainActivity");
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each start is followed once.
        while ((next = shadowOf(a).getNextStartedActivity()) != null) {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("started " + c.getSimpleName());
            a = Robolectric.buildActivity(c, next).setup().get();
            // Settling lets the install screen's worker threads finish and start the game before
            // the loop looks; each new status text is printed indented.
            if (a instanceof InstallActivity) Screens.settle(a, t -> System.out.println("  " + t));
        }
    }
}
