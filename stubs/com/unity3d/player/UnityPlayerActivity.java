// Stand-in for the activity of Unity's player, which runs the game and is not part of this
// project. It is only the activity that MoeNativeActivity starts; it shows nothing.
package com.unity3d.player;

import android.app.Activity;

/**
 * No onCreate here, whereas Unity's class creates and shows its player view there.
 */
public class UnityPlayerActivity extends Activity {
}
