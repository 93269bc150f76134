// Stand-in for the game's own launcher activity: the game is the host that loads this add-on and
// is not part of this project. It exists only so the add-on has its game activity to track.
package com.nfsu2.androidevolved;

import android.app.Activity;

public class LauncherActivity extends Activity {
}
