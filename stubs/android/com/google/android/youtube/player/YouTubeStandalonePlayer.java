// Stand-in for the YouTube player API's YouTubeStandalonePlayer (the library is not served here).
// The intent it builds asks the YouTube app's player to play the video; on a machine without that
// app nothing answers it.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {

    static final String PLAYER_PACKAGE = "com.google.android.youtube";
    static final String EXTRA_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        return new Intent(Intent.ACTION_VIEW)
                .setPackage(PLAYER_PACKAGE)
                .putExtra("developer_key", developerKey)
                .putExtra("video_id", videoId);
    }

    /**
     * The result the player put in its returned intent; UNKNOWN_ERROR when it gave none.
     */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_RESULT);
        if (name == null) {
            return YouTubeInitializationResult.UNKNOWN_ERROR;
        }
        try {
            return YouTubeInitializationResult.valueOf(name);
        } catch (IllegalArgumentException e) {
            return YouTubeInitializationResult.UNKNOWN_ERROR;
        }
    }
}
