// Stand-in for the Unity engine's UnityPlayerActivity (com.unity3d.player), which is not available here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the activity that hosts the Unity player: a plain Activity. The game's own view
 * is not here; the game's calls into the subclass come from whatever drives the activity.
 */
public class UnityPlayerActivity extends Activity {
}
