// Stand-in for Unity's UnityPlayerActivity, which hosts the Unity player in a real build. Here it
// is a plain Activity that makes itself UnityPlayer.currentActivity, as Unity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
