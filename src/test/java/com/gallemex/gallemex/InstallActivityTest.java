/*
 * Tests the install screen on the real resource root: each test lays out pack files or a zip
 * there, opens InstallActivity, settles it until its worker threads end, then checks files on
 * disk, the markers, the label and the start of PalActivity. The .importing marker stays while an
 * import is unfinished, and .installed holds the manifest version whose conversion completed.
 * ShadowFrameRetriever replaces the video decoder so frames can come from plain bytes.
 */
package com.gallemex.gallemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsetsController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    /**
     * The smallest manifest with nothing to convert, so an import carrying it completes at once
     * with .installed reading 7.
     */
    private static final String MANIFEST =
            "{\"version\":\"7\",\"images\":[],\"video_files\":[],\"videos\":{}}";

    private Context app;
    private String root;
    private File pack;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = MainActivity.resourceRoot(app);
        pack = new File(root, "hd2d_pack");
    }

    /**
     * Paths are relative to the resource root and parent folders are created; content that is not
     * a String must be a byte array or the cast throws.
     */
    private void write(String path, Object content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        if (content instanceof String) Files.writeString(f.toPath(), (String) content);
        else Files.write(f.toPath(), (byte[]) content);
    }

    /**
     * setup runs create, start and resume, so the screen has begun its work; tests settle it
     * before checking.
     */
    private static Activity open() {
        return Robolectric.buildActivity(InstallActivity.class).setup().get();
    }

    /** Asserts that the screen started PalActivity with CLEAR_TOP and finished. */
    private static void assertGameStarted(Activity a) {
        // A null here, meaning the game was never started, fails on getComponent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PalActivity.class.getName(), i.getComponent().getClassName());
        // Comparing the whole flag set means CLEAR_TOP must be the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
        assertTrue(a.isFinishing());
    }

    private static boolean isJpeg(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        // A JPEG starts with the bytes FF D8; a file of two bytes or fewer counts as not JPEG.
        return b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    /**
     * Only game/ and hd2d_pack/ entries may land: other/ is dropped, and hd2d_pack/../../evil.txt
     * would resolve to the root's parent folder, where it must not appear. A pack found in the
     * files folder is deleted after import.
     */
    @Test public void importsThePackFoundInTheFilesFolderAndOnlyItsTwoFolders() throws Exception {
        File zip = Screens.zip(new File(root, "x.pal98pak"),
                "pal98pak.json", "{}",
                "game/Sss.mkf", "data",
                "hd2d_pack/manifest.json", MANIFEST,
                "other/x.txt", "no",
                "hd2d_pack/../../evil.txt", "no");
        Activity a = open();
        Screens.settle(a);

        assertEquals("data", Files.readString(new File(root, "game/Sss.mkf").toPath()));
        assertFalse(new File(root, "other").exists());
        assertFalse(new File(new File(root).getParentFile(), "evil.txt").exists());
        assertFalse(zip.exists());
        assertFalse(new File(root, ".importing").exists());
        assertEquals("7", InstallActivity.readText(new File(pack, ".installed")));
        assertGameStarted(a);
    }

    /**
     * The result is matched to the pick by request code 1. A cancelled pick keeps the button for
     * another try; a picked document, here a file Uri in the cache folder, is imported but not
     * deleted.
     */
    @Test public void picksAPackWithTheSystemPickerAndKeepsThePickedDocument() throws Exception {
        Activity a = open();
        assertEquals("请导入「仙剑98高清资源包.pal98pak」", Screens.label(a).getText().toString());
        Screens.pickButton(a).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);

        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, Screens.pickButton(a).getVisibility());

        File doc = Screens.zip(new File(app.getCacheDir(), "picked.zip"),
                "pal98pak.json", "{}", "game/Sss.mkf", "data",
                "hd2d_pack/manifest.json", MANIFEST);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(doc)));
        Screens.settle(a);

        assertTrue(new File(root, "game/Sss.mkf").exists());
        assertTrue(doc.exists());
        assertGameStarted(a);
    }

    /**
     * A zip without pal98pak.json is refused and .importing stays, so needsImport sends the next
     * launch back to import. A picked Uri whose file is missing ends in the read-error text.
     */
    @Test public void refusesWhatIsNotAPackAndImportsAgainNextLaunch() throws Exception {
        Screens.zip(new File(root, "plain.pal98pak"), "game/Sss.mkf", "data");
        Activity a = open();
        Screens.settle(a);
        assertEquals("导入失败：这不是仙剑98高清资源包", Screens.label(a).getText().toString());
        assertEquals(View.VISIBLE, Screens.pickButton(a).getVisibility());
        assertEquals(View.INVISIBLE, Screens.root(a).getChildAt(1).getVisibility());
        assertTrue(new File(root, ".importing").exists());
        assertTrue(InstallActivity.needsImport(root));

        Screens.pickButton(a).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        File missing = new File(app.getCacheDir(), "missing.zip");
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(missing)));
        Screens.settle(a);
        assertTrue(Screens.label(a).getText().toString().startsWith("导入失败：读取出错"));
    }

    /**
     * a.png and b.png become JPEGs beside them; c.png is missing but c.jpg exists, which is left
     * as it was and does not stop the install. Afterwards the stored art path is the pack folder.
     */
    @Test public void convertsTheManifestImagesToJpegBesideThem() throws Exception {
        write("game/Sss.mkf", "data");
        write("hd2d_pack/manifest.json", "{\"version\":\"3\",\"images\":"
                + "[\"img/a.png\",\"img/b.png\",\"img/c.png\"],\"video_files\":[],\"videos\":{}}");
        write("hd2d_pack/img/a.png", Screens.png(Color.RED));
        write("hd2d_pack/img/b.png", Screens.png(Color.BLUE));
        write("hd2d_pack/img/c.jpg", "kept");
        Activity a = open();
        Screens.settle(a);

        assertTrue(isJpeg(new File(pack, "img/a.jpg")));
        assertTrue(isJpeg(new File(pack, "img/b.jpg")));
        assertEquals("kept", InstallActivity.readText(new File(pack, "img/c.jpg")));
        assertEquals("3", InstallActivity.readText(new File(pack, ".installed")));
        assertGameStarted(a);
        assertEquals(pack.getPath(), app.getSharedPreferences(MainActivity.PREFS,
                Context.MODE_PRIVATE).getString(MainActivity.KEY_ART, null));
    }

    /**
     * bad.png is no image, and s1/v.mp4 holds one frame where three are wanted, so padding frame
     * 0001 must be written where a folder sits. Both count as failed, .installed is not written,
     * and the game starts with an empty art path.
     */
    @Config(shadows = ShadowFrameRetriever.class)
    @Test public void failedConversionsLeaveTheArtUninstalledButStillStartTheGame() throws Exception {
        write("game/Sss.mkf", "data");
        write("hd2d_pack/manifest.json", "{\"version\":\"3\",\"images\":[\"bad.png\"],"
                + "\"video_files\":[\"s1/v.mp4\"],\"videos\":{\"s1\":3}}");
        write("hd2d_pack/bad.png", "not an image");
        write("hd2d_pack/s1/v.mp4", new byte[]{(byte) 40});
        new File(pack, "s1/0001.jpg.tmp").mkdirs(); // a padding frame that cannot be written
        Activity a = open();
        Screens.settle(a);

        assertFalse(new File(pack, ".installed").exists());
        assertEquals("2 个文件没转成功，先用原版画面进游戏", Screens.label(a).getText().toString());
        assertGameStarted(a);
        assertEquals("", app.getSharedPreferences(MainActivity.PREFS,
                Context.MODE_PRIVATE).getString(MainActivity.KEY_ART, null));
    }

    /**
     * Stands in for the device's video decoder: a video file's bytes are its frames, each byte
     * the grey level of one frame.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowFrameRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Bytes of the last file given to setDataSource, one byte per frame.
         */
        private byte[] video;

        @Implementation @Override protected void setDataSource(String path) {
            try { video = Files.readAllBytes(new File(path).toPath()); }
            catch (Exception e) { throw new IllegalArgumentException(e); }
        }

        @Implementation @Override protected String extractMetadata(int key) {
            // Only the frame count is answered, as the byte count: a 3-byte file reports "3";
            // other keys give null.
            return key == MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
                    ? String.valueOf(video.length) : null;
        }

        @Implementation protected List<Bitmap> getFramesAtIndex(int first, int count) {
            List<Bitmap> frames = new ArrayList<>();
            // Frames from first to first+count-1, cut at the video's end: first 2, count 5 on 3
            // bytes gives one frame.
            for (int i = first; i < first + count && i < video.length; i++) {
                Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
                // Masking reads the byte as 0 to 255, so 220 stays 220 rather than -36.
                b.eraseColor(Color.rgb(video[i] & 0xff, video[i] & 0xff, video[i] & 0xff));
                frames.add(b);
            }
            return frames;
        }
    }

    private int grey(String path) {
        // The red channel of a grey pixel equals its grey level; a file that does not decode makes
        // getPixel throw on null.
        return Color.red(BitmapFactory.decodeFile(new File(pack, path).getPath()).getPixel(1, 1));
    }

    /**
     * s1 wants 5 frames from greys 40, 120, 220, so 0003 and 0004 repeat 220. s2 has no video but
     * its last wanted frame 0001.jpg exists, and the install still completes.
     */
    @Config(shadows = ShadowFrameRetriever.class)
    @Test public void turnsVideosIntoFramesPaddedWithTheLastOne() throws Exception {
        write("game/Sss.mkf", "data");
        write("hd2d_pack/manifest.json", "{\"version\":\"4\",\"images\":[],"
                + "\"video_files\":[\"s1/v.mp4\",\"s2/v.mp4\"],\"videos\":{\"s1\":5,\"s2\":2}}");
        write("hd2d_pack/s1/v.mp4", new byte[]{(byte) 40, (byte) 120, (byte) 220});
        write("hd2d_pack/s2/0001.jpg", "done");
        Activity a = open();
        Screens.settle(a);

        String[] s1 = new File(pack, "s1").list();
        Arrays.sort(s1);
        assertArrayEquals(new String[]{"0000.jpg", "0001.jpg", "0002.jpg", "0003.jpg",
                "0004.jpg", "v.mp4"}, s1);
        // A tolerance of 8 allows for JPEG loss.
        assertEquals(40, grey("s1/0000.jpg"), 8);
        assertEquals(220, grey("s1/0004.jpg"), 8);
        assertEquals("4", InstallActivity.readText(new File(pack, ".installed")));
        assertGameStarted(a);
    }

    /**
     * Back moves the task behind other apps instead of finishing the screen.
     */
    @Test public void staysFullScreenAndBackMovesTheAppAway() {
        Activity a = open();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                a.getWindow().getInsetsController().getSystemBarsBehavior());
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    /**
     * Import is needed while game/Sss.mkf is missing or .importing exists. Install is needed only
     * when the manifest parses and .installed does not hold its version; unreadable JSON asks for
     * none. installedArt gives the pack path once .installed exists, even a stale 4, and an empty
     * string before.
     */
    @Test public void installStateFollowsMarkersAndTheManifestVersion() throws Exception {
        assertTrue(InstallActivity.needsImport(root));
        write("game/Sss.mkf", "data");
        assertFalse(InstallActivity.needsImport(root));
        write(".importing", "");
        assertTrue(InstallActivity.needsImport(root));

        assertFalse(InstallActivity.needsInstall(root));
        write("hd2d_pack/manifest.json", "not json");
        assertNull(InstallActivity.manifest(root));
        assertFalse(InstallActivity.needsInstall(root));
        write("hd2d_pack/manifest.json", "{\"version\":\"5\"}");
        assertTrue(InstallActivity.needsInstall(root));
        assertEquals("", InstallActivity.installedArt(root));
        write("hd2d_pack/.installed", "4");
        assertTrue(InstallActivity.needsInstall(root));
        assertEquals(pack.getPath(), InstallActivity.installedArt(root));
        write("hd2d_pack/.installed", "5");
        assertFalse(InstallActivity.needsInstall(root));
    }
}
