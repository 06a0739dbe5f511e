/*
 * The launcher: sends a first launch, a cut-off import or unconverted HD art to InstallActivity,
 * and otherwise hands the game its paths and starts PalActivity.
 */
package com.gallemex.gallemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class MainActivity extends Activity {
    /**
     * Where the game reads its data folder and HD art folder at its start.
     */
    static final String PREFS = "paths";
    static final String KEY_GAME = "game";
    static final String KEY_ART = "hd2d_pack";

    // 资源根目录: 外部文件目录, 资源包也放这里。
    static String resourceRoot(Context c) {
        return c.getExternalFilesDir(null).getPath();
    }

    /**
     * Stores the game data folder and the HD art folder, empty while the art is not installed.
     */
    static void restoreAppPaths(Context c) {
        String root = resourceRoot(c);
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_GAME, new File(root, "game").getPath())
                .putString(KEY_ART, InstallActivity.installedArt(root))
                .apply();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String root = resourceRoot(this);
        if (InstallActivity.needsImport(root) || InstallActivity.needsInstall(root)) {
            startActivity(new Intent(this, InstallActivity.class));
        } else {
            restoreAppPaths(this);
            startActivity(new Intent(this, PalActivity.class));
        }
        finish();
    }
}
