// Stand-in for Unity's player activity: the Unity engine is not rebuilt here. It adds nothing to
// android.app.Activity, so MainActivity's super calls land in Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
