// Stand-in for the YouTube Android Player API's YouTubePlayerView: instead of playing, it shows the id of the loaded video.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {
	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new Player(), false);
	}

	private final class Player implements YouTubePlayer {
		private OnFullscreenListener fullscreenListener;
		private boolean fullscreen;

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		/** Accepted; the stand-in has no system UI or orientation of its own to control. */
		@Override
		public void setFullscreenControlFlags(int controlFlags) {
		}

		@Override
		public void loadVideo(String videoId) {
			setText(videoId);
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (this.fullscreen != fullscreen) {
				this.fullscreen = fullscreen;
				if (fullscreenListener != null) {
					fullscreenListener.onFullscreen(fullscreen);
				}
			}
		}
	}
}
