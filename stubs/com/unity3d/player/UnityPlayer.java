// Stand-in for Unity's engine player, which hosts these plug-ins in the game; no registry serves it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The game's activity, set by UnityPlayerActivity when it starts, as the engine does. */
	public static Activity currentActivity;
}
