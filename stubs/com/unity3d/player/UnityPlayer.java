// Stand-in for Unity's player: the Unity engine is not rebuilt here. A message that Unity's
// scripts would receive is logged as one line under the tag UnityPlayer instead.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
	}
}
