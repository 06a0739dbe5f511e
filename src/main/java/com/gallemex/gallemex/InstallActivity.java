/*
 * Runs first-launch setup: if the game data is missing or an earlier import was cut off, it
 * unpacks a resource zip into the resource root, then converts the pack's listed images and video
 * frames to JPEG and launches PalActivity. Control runs onCreate → startImport on a background
 * thread → importPack → install, or straight from onCreate to install when no import is needed.
 * Two marker files carry state across launches: .importing flags an unfinished import, and
 * hd2d_pack/.installed holds the manifest version once conversion fully succeeded. Worker threads
 * touch the views only through the main-thread Handler, at most about once per 100 ms.
 */
package com.gallemex.gallemex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 首次启动: 导入资源包并转码, 显示进度, 装完自动进游戏。
 */
public class InstallActivity extends Activity {
    private static final String TAG = "pal98hd-install";

    /**
     * Status text shown under the background; it is updated only from the main thread via ui.
     */
    private TextView label;
    /**
     * Progress uses a 0–1000 scale so a tenth of a percent is kept before it is divided by 10 for
     * display.
     */
    private ProgressBar bar;
    /**
     * Stays null when no import is needed, so every use of it is null-checked.
     */
    private Button pickButton;
    /**
     * Handler on the main looper; background threads post all view changes through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Returns null on any read failure, and callers treat null as "file absent".
     */
    static String readText(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length up front, and the loop keeps reading until
            // it is full or read returns no more bytes.
            byte[] b = new byte[(int) f.length()];
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
            return new String(b, 0, off, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    /**
     * Returns null both when the manifest file is missing and when it is not valid JSON.
     */
    static JSONObject manifest(String root) {
        String t = readText(new File(root, "hd2d_pack/manifest.json"));
        if (t == null) return null;
        try { return new JSONObject(t); } catch (Exception e) { return null; }
    }

    static boolean needsImport(String root) {
        // 导入中断会留下 .importing; 缺了 game/Sss.mkf 也要重新导入。
        return new File(root, ".importing").exists()
                || !new File(root, "game/Sss.mkf").exists();
    }

    /**
     * True when the manifest version differs from the text stored in .installed, or when
     * .installed is missing and readText returns null.
     */
    static boolean needsInstall(String root) {
        JSONObject m = manifest(root);
        // 没 manifest 就装不了, 别强闯。
        if (m == null) return false;
        // A missing version gives optString's empty default, which still never equals a null read
        // from a missing .installed file.
        return !m.optString("version").equals(
                readText(new File(root, "hd2d_pack/.installed")));
    }

    // 装好了就返回高清包目录, 否则返回空串。
    static String installedArt(String root) {
        // Only checks that .installed exists, not that its version matches the manifest.
        File pack = new File(root, "hd2d_pack");
        return new File(pack, ".installed").exists() ? pack.getPath() : "";
    }

    /**
     * Builds the whole layout in code: a full-screen cropped background, a bottom progress bar and
     * a status label above it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.install_bg);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(160, 0, 160, 90);
        root.addView(bar, lp);

        label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(6f, 0, 0, Color.BLACK);
        label.setTextSize(16);
        label.setText("首次启动，正在准备高清美术…");
        FrameLayout.LayoutParams lt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lt.setMargins(0, 0, 0, 130);
        root.addView(label, lt);

        setContentView(root);
        // 全屏, 隐藏系统栏
        android.view.WindowInsetsController wic = getWindow().getInsetsController();
        if (wic != null) {
            wic.hide(android.view.WindowInsets.Type.systemBars());
            wic.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // With the game data already in place, it skips import and only runs conversion, which
        // returns early if nothing is missing.
        String rootPath = MainActivity.resourceRoot(this);
        if (!needsImport(rootPath)) {
            // 转码耗时, 放后台线程。
            new Thread(() -> install(rootPath), "pal98hd-install").start();
            return;
        }
        // 外部文件目录里已有资源包就直接导入, 跳过选择
        File[] packs = getExternalFilesDir(null).listFiles((d, n) -> n.endsWith(".pal98pak"));
        // The bar is hidden and a centered picker button is shown; a pack that was found is
        // imported at once below, and the button shows again if that import fails.
        bar.setVisibility(View.INVISIBLE);
        label.setText("请导入「仙剑98高清资源包.pal98pak」");
        pickButton = new Button(this);
        pickButton.setText("选择资源包");
        pickButton.setTextSize(18);
        pickButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Request code 1 is what onActivityResult checks for the picked document.
            startActivityForResult(intent, 1);
        });
        root.addView(pickButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Only the first matching .pal98pak file is used when several are present.
        if (packs != null && packs.length > 0) startImport(rootPath, null, packs[0]);
    }

    /**
     * A cancelled pick or missing URI does nothing, so the picker button stays visible for another
     * try.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 1 && res == RESULT_OK && data != null && data.getData() != null)
            startImport(MainActivity.resourceRoot(this), data.getData(), null);
    }

    /**
     * Exactly one of src and file is non-null, and importPack chooses its input stream by checking
     * file.
     */
    private void startImport(String root, Uri src, File file) {
        if (pickButton != null) pickButton.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        label.setText("正在导入资源包…");
        new Thread(() -> {
            String err = importPack(root, src, file);
            if (err == null) {
                // Only a pack found in external files is deleted; a document picked by URI is left
                // alone.
                if (file != null) file.delete(); // 导入完删掉本地的资源包副本
                install(root);
            } else {
                Log.e(TAG, "import: " + err);
                // On failure the picker is shown again, so the user can choose another file.
                ui.post(() -> {
                    label.setText("导入失败：" + err);
                    bar.setVisibility(View.INVISIBLE);
                    if (pickButton != null) pickButton.setVisibility(View.VISIBLE);
                });
            }
        }, "pal98hd-import").start();
    }

    /**
     * Returns null on success or a user-facing error message, and runs on a background thread.
     */
    private String importPack(String root, Uri uri, File file) {
        long t0 = System.currentTimeMillis();
        File dst = new File(root);
        dst.mkdirs();
        // .importing 是下次启动的失效标记, 防止半坨资源被当成完好的。
        File marker = new File(dst, ".importing");
        try {
            // The marker is created before any data is written, so a crash mid-unpack makes
            // needsImport true on the next launch.
            new FileOutputStream(marker).close();

            // 总字节数: 本地文件取文件长度, uri 从 ContentResolver 查大小, 查不到为 -1
            long total = file != null ? file.length() : -1;
            // For a URI, OpenableColumns.SIZE may be missing, and total then stays -1, which turns
            // off percentage reporting.
            if (file == null) {
                try (Cursor c = getContentResolver().query(uri,
                        new String[]{OpenableColumns.SIZE}, null, null, null)) {
                    if (c != null && c.moveToFirst() && !c.isNull(0)) total = c.getLong(0);
                }
            }

            try (InputStream raw = file != null
                    ? new FileInputStream(file) : getContentResolver().openInputStream(uri)) {
                // openInputStream can return null, which is reported as an unreadable file.
                if (raw == null) return "打不开这个文件";
                // One-element arrays let the anonymous stream class update counters that the
                // enclosing method declared.
                final long[] read = {0};
                final long[] lastReport = {0};
                final long knownLength = total;
                // 按读出的字节数报进度, 至少间隔 100ms
                InputStream counted = new FilterInputStream(new BufferedInputStream(raw, 1 << 20)) {
                    private void add(long n) {
                        if (n <= 0) return;
                        read[0] += n;
                        long now = System.currentTimeMillis();
                        // Example: 250 MB read of a 1000 MB pack gives p = 250, shown as 25%.
                        if (knownLength > 0 && now - lastReport[0] > 100) {
                            lastReport[0] = now;
                            int p = (int) (read[0] * 1000 / knownLength);
                            ui.post(() -> {
                                bar.setProgress(p);
                                label.setText(String.format(Locale.ROOT, "正在导入资源包… %d%%", p / 10));
                            });
                        }
                    }
                    // Overriding all three read paths counts every byte that ZipInputStream pulls,
                    // whichever method it calls.
                    @Override public int read() throws IOException { int b = super.read(); if (b >= 0) add(1); return b; }
                    @Override public int read(byte[] b, int o, int l) throws IOException { int n = super.read(b, o, l); add(n); return n; }
                    @Override public long skip(long n) throws IOException { long k = super.skip(n); add(k); return k; }
                };
                int files = 0;
                boolean sawHeader = false;
                byte[] buf = new byte[1 << 16];
                // Adding the trailing separator keeps a sibling folder whose name starts with the
                // root's name from passing the prefix check.
                String basePath = dst.getCanonicalPath() + File.separator;
                try (ZipInputStream zin = new ZipInputStream(counted)) {
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null) {
                        String name = e.getName();
                        // The header entry only marks the zip as a valid pack, and its contents
                        // are not read.
                        if (name.equals("pal98pak.json")) { sawHeader = true; continue; }
                        // 只收我们要的两个顶层目录, 别的拒绝。
                        if (!name.startsWith("game/") && !name.startsWith("hd2d_pack/")) continue;
                        // 规范化后必须还在 dst 底下。
                        File out = new File(dst, name);
                        // Entries whose canonical path leaves dst, for example through "..", are
                        // skipped.
                        if (!out.getCanonicalPath().startsWith(basePath)) continue;
                        if (e.isDirectory()) { out.mkdirs(); continue; }
                        // Zip files may list a file before, or without, its directory entry, so
                        // parents are created here.
                        out.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(out)) {
                            int n;
                            while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
                        }
                        files++;
                    }
                }
                // Both the header and at least one extracted file are required, otherwise the
                // marker stays in place.
                if (!sawHeader || files == 0) return "这不是仙剑98高清资源包";
                // 导入成功: 清掉旧的 .installed 让 install() 重新转码, 再去掉失效标记
                new File(dst, "hd2d_pack/.installed").delete();
                // The marker is removed last, only after every entry was written.
                marker.delete();
                Log.w(TAG, "import done: " + files + " files in " + (System.currentTimeMillis() - t0) + " ms");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "import", e);
            // Running out of disk is recognized by ENOSPC in the exception message and gets its
            // own message.
            return e.getMessage() != null && e.getMessage().contains("ENOSPC")
                    ? "手机空间不够（需要约 4GB）" : "读取出错（" + e + "）";
        }
    }

    /**
     * Runs off the main thread. Any failure or exception counts toward failed, and the app always
     * moves on to PalActivity at the end.
     */
    private void install(String root) {
        long t0 = System.currentTimeMillis();
        File pack = new File(root, "hd2d_pack");
        // If the manifest is missing, getJSONArray throws, which is caught and counted as one
        // failure.
        JSONObject man = manifest(root);
        AtomicInteger failed = new AtomicInteger();
        try {
            JSONArray images = man.getJSONArray("images");
            JSONArray videos = man.getJSONArray("video_files");
            // Maps each video's parent directory, such as a segment folder, to the number of
            // frames expected from it.
            JSONObject counts = man.getJSONObject("videos");
            // 进度分母: 图片数加上所有视频的帧数
            long total = images.length();
            // Example: 100 images plus two videos of 300 frames each gives 700 progress steps.
            for (int i = 0; i < videos.length(); i++)
                total += counts.getInt(new File(videos.getString(i)).getParent());
            long all = total; // effectively final
            AtomicLong done = new AtomicLong();
            AtomicLong lastReport = new AtomicLong();
            Runnable tick = () -> {
                long d = done.incrementAndGet();
                long now = System.currentTimeMillis();
                long prev = lastReport.get();
                // compareAndSet lets only one of several threads that pass the 100 ms check post
                // an update.
                if (now - prev > 100 && lastReport.compareAndSet(prev, now)) {
                    int p = (int) (1000 * d / all);
                    ui.post(() -> {
                        bar.setProgress(p);
                        label.setText(String.format(Locale.ROOT,
                                "首次启动，正在准备高清美术… %d%%", p / 10));
                    });
                }
            };

            // 图片池按核数, 视频池固定 2 个线程
            int cpus = Math.max(2, Runtime.getRuntime().availableProcessors());
            // At least two image threads run even on a single-core device.
            ExecutorService pool = Executors.newFixedThreadPool(cpus);
            ExecutorService vpool = Executors.newFixedThreadPool(2);
            for (int i = 0; i < videos.length(); i++) {
                String v = videos.getString(i);
                String seg = new File(v).getParent();
                int expect = counts.getInt(seg);
                // Frames are written as 0000.jpg upward in the segment folder, and each written or
                // padded frame ticks progress once.
                vpool.execute(() -> {
                    File dir = new File(pack, seg);
                    // 最后一帧已在就算整段转过了
                    if (new File(dir, String.format(Locale.ROOT, "%04d.jpg", expect - 1)).exists()) {
                        for (int k = 0; k < expect; k++) tick.run();
                    }
                    else if (convertVideo(new File(pack, v), dir, expect, tick) != expect) failed.incrementAndGet();
                });
            }
            // The JPEG goes next to the source with its extension swapped, for example a/b.png
            // becomes a/b.jpg, and existing JPEGs are skipped so a rerun resumes.
            for (int i = 0; i < images.length(); i++) {
                String r = images.getString(i);
                pool.execute(() -> {
                    File src = new File(pack, r);
                    String n = src.getName();
                    File dst = new File(src.getParentFile(), n.substring(0, n.lastIndexOf('.')) + ".jpg");
                    // tick always runs, so progress reaches the end even when some conversions
                    // fail.
                    if (!dst.exists() && !convertImage(src, dst)) failed.incrementAndGet();
                    tick.run();
                });
            }
            // shutdown stops new tasks but lets queued ones finish, and the awaits then block
            // until both pools drain.
            pool.shutdown();
            vpool.shutdown();
            pool.awaitTermination(1, TimeUnit.DAYS);
            vpool.awaitTermination(1, TimeUnit.DAYS);
        } catch (Exception e) {
            Log.e(TAG, "install", e);
            failed.incrementAndGet();
        }
        Log.w(TAG, "install done in " + (System.currentTimeMillis() - t0)
                + " ms, failed " + failed.get());

        // 有失败也不记 .installed, 下次重新来。但 UI 还是要走, 用户卡不住。
        if (failed.get() == 0) try (FileOutputStream f =
                new FileOutputStream(new File(pack, ".installed"))) {
            // Writing the manifest version here is what later makes needsInstall false.
            f.write(man.optString("version").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) { Log.e(TAG, "write .installed", e); }

        ui.post(() -> {
            if (failed.get() != 0)
                label.setText(failed.get() + " 个文件没转成功，先用原版画面进游戏");
            // Always runs, whether or not anything failed, so the user is never stuck on this
            // screen.
            MainActivity.restoreAppPaths(this);
            Intent i = new Intent(this, PalActivity.class);
            // CLEAR_TOP removes any activities above an existing PalActivity, and finish then
            // drops this screen from the stack.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });
    }

    // 先写 .tmp 再改名, 别让中断留下半成品。
    private static boolean writeJPEG(android.graphics.Bitmap b, File out) {
        // The .tmp name sits in the same folder, so a file with the final name appears only after
        // a full compress.
        File tmp = new File(out.getPath() + ".tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            // Quality 85 JPEG; a false return from compress counts as failure.
            if (!b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, f)) return false;
        } catch (Exception e) { Log.w(TAG, "write " + tmp + ": " + e); return false; }
        return tmp.renameTo(out);
    }

    /**
     * Returns false if the source cannot be decoded or written, and the bitmap is recycled either
     * way.
     */
    private static boolean convertImage(File src, File dst) {
        android.graphics.Bitmap b = android.graphics.BitmapFactory
                .decodeFile(src.getPath());
        if (b == null) { Log.w(TAG, "decode failed: " + src); return false; }
        boolean ok = writeJPEG(b, dst);
        b.recycle();
        return ok;
    }

    // 返回写出的帧数, 写盘失败返回 -1。
    private static int convertVideo(File src, File dir, int expect, Runnable tick) {
        // Returns expect only when every frame was written or padded; install treats any other
        // count as a failure.
        android.media.MediaMetadataRetriever mr = new android.media.MediaMetadataRetriever();
        android.graphics.Bitmap last = null;
        int n = 0;
        try {
            mr.setDataSource(src.getPath());
            String fc = mr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            // The frame count comes from metadata when present, capped at expect; without it the
            // code tries for expect frames.
            int have = fc == null ? expect : Math.min(expect, Integer.parseInt(fc));
            while (n < have) {
                // 每次批量取最多 16 帧
                int cnt = Math.min(16, have - n);
                // Fetching in batches of 16 limits how many decoded frames are held in memory at
                // once.
                java.util.List<android.graphics.Bitmap> fs = mr.getFramesAtIndex(n, cnt);
                // An empty batch ends extraction early, and the missing frames are then padded
                // below.
                if (fs == null || fs.isEmpty()) break; // 取不出帧就停
                for (android.graphics.Bitmap f : fs) {
                    File out = new File(dir, String.format(Locale.ROOT, "%04d.jpg", n));
                    // Frames already on disk are kept, so a partly converted video resumes.
                    if (!out.exists() && !writeJPEG(f, out)) {
                        Log.w(TAG, "write failed: " + out);
                        mr.release();
                        return -1;
                    }
                    // Each earlier frame is recycled, but the newest is kept as padding material.
                    if (last != null) last.recycle();
                    last = f;
                    n++;
                    tick.run();
                }
            }
        } catch (Exception e) { Log.w(TAG, "video " + src + ": " + e); }
        // 帧数不够时用最后一帧补齐
        while (last != null && n < expect) {
            // Example: expect 300 with 290 decoded repeats frame 289 as 0290–0299.jpg, so n
            // returns 300.
            if (!writeJPEG(last, new File(dir, String.format(Locale.ROOT, "%04d.jpg", n++)))) {
                n = -1;
                break;
            }
            tick.run();
        }
        // The write-failure path above released and returned already; an exception from release
        // here is ignored.
        try { mr.release(); } catch (Exception e) { }
        return n;
    }

    /**
     * Back moves the task to the background instead of finishing this activity.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
}
