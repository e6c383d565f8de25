// Stand-in for Unity's UnityPlayer, which no registry serves: only the field the SDK reads.
// Unity's side (here the example and the tests) sets it to the game's activity.
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        lateinit var currentActivity: Activity
    }
}
