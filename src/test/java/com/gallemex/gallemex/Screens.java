package com.gallemex.gallemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests and AppStart read off the install screen, and the packs they make. */
final class Screens {
    private Screens() {
    }

    static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static TextView label(Activity a) {
        return (TextView) root(a).getChildAt(2);
    }

    /** The picker button, or null when the screen has none. */
    static Button pickButton(Activity a) {
        return (Button) root(a).getChildAt(3);
    }

    /**
     * Runs the main looper until the install screen's worker threads are done, handing each new
     * label text to onLabel.
     */
    static void settle(Activity a, Consumer<String> onLabel) throws InterruptedException {
        String shown = null;
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            boolean working = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("pal98hd-"));
            shadowOf(Looper.getMainLooper()).idle();
            String now = label(a).getText().toString();
            if (!now.equals(shown)) onLabel.accept(shown = now);
            if (!working) return;
            Thread.sleep(10);
        }
        throw new AssertionError("install screen still working");
    }

    static void settle(Activity a) throws InterruptedException {
        settle(a, t -> { });
    }

    /** Writes a zip of name and content pairs; a String content is stored as UTF-8. */
    static File zip(File out, Object... entries) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                z.write(c instanceof String ? ((String) c).getBytes("UTF-8") : (byte[]) c);
            }
        }
        return out;
    }

    /** A small PNG of one colour. */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }
}
