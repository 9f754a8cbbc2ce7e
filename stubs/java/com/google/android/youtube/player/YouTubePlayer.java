// Stand-in for the YouTube Android Player API's YouTubePlayer: the player and its listeners, as far as the app uses them.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setFullscreenControlFlags(int controlFlags);

	void loadVideo(String videoId);

	void setFullscreen(boolean fullscreen);
}
