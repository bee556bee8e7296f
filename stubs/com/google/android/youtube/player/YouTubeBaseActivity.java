// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the Activity that hosts
// YouTubePlayerViews. With the YouTube service missing it adds nothing to Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
