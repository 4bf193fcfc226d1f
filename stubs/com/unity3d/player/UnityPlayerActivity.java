// Stand-in for Unity's game activity, which the engine brings; no registry serves it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only sets currentActivity. Unity's activity also builds and shows the player view.
		UnityPlayer.currentActivity = this;
	}
}
