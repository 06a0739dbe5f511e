/*
 * Stand-in for the game's activity: the game engine that runs in it is not part of this source.
 * It shows nothing, so that starting it can be seen.
 */
package com.gallemex.gallemex;

import android.app.Activity;

public class PalActivity extends Activity {
}
