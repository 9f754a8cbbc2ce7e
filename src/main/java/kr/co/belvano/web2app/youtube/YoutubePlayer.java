/*
 * Full-screen YouTube playback of the video whose id arrives in the "contentsId" intent extra.
 * onCreate reads the system auto-rotate setting and starts initializing the player. The success
 * callback stores the player and sets its fullscreen flags. Rotating the device then switches
 * fullscreen, and each fullscreen change in turn requests the matching sensor orientation.
 */
package kr.co.belvano.web2app.youtube;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import kr.co.belvano.web2app.R;

@SuppressLint("InlinedApi")
public class YoutubePlayer extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener {
	
	private String contentsId;
	/**
	 * The sensor-based orientation constants exist only from API level 9, so older devices fall
	 * back to fixed portrait and landscape.
	 */
	private static final int portraitOrientation = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	private static final int landscapeOrientation = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	/**
	 * Stays null until initialization succeeds, so configuration changes before then are ignored.
	 */
	private YouTubePlayer player = null;
	private boolean autoRotate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A window feature has to be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.youtube_playerview);
        contentsId = getIntent().getStringExtra("contentsId");
        
        // The setting is 1 when system auto-rotate is on; if it is missing, the default of 0
        // counts as off.
        autoRotate = 
				Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        
        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
	// Specify that we want to handle fullscreen behavior ourselves.
		player = youTubePlayer;
		youTubePlayer.setOnFullscreenListener(this);
		
		// The two flag values differ only in the bit worth 4: 15 has it set and 11 does not.
		if(autoRotate)
			youTubePlayer.setFullscreenControlFlags(15);
		else	
			youTubePlayer.setFullscreenControlFlags(11);
		
		// wasRestored is the listener's restored flag. contentsId is passed on only on a fresh start, and it
		// is null if the intent lacked that extra.
		if(!wasRestored) {
			youTubePlayer.loadVideo(contentsId);
		}
	}
	
	@Override
	protected YouTubePlayer.Provider getPlayerProvider() {
		// Returns the same view that onCreate initialized, so a recovery retry in the base class
		// reuses it.
		return (YouTubePlayerView) findViewById(R.id.youtube_view);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);

	    // Only landscape and portrait are handled; any other orientation value leaves fullscreen
	    // as it was.
	    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	if(player != null)
	    		player.setFullscreen(true);
	    }

	    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	if(player != null)
	    		player.setFullscreen(false);
	    }
	}
	
	@Override
	public void onFullscreen(boolean fullscreen) {
		// Called both when the user presses the player's fullscreen button and after setFullscreen
		// in onConfigurationChanged, so the requested orientation stays in step with the
		// fullscreen state.
		if(fullscreen) {
	    	// 회전센서가 켜져 있을 때를 고려하여 센서 방향으로 돌려놓는다.
	    	setRequestedOrientation(landscapeOrientation);
		} else {
	    	// 회전센서가 켜져 있을 때를 고려하여 센서 방향으로 돌려놓는다.
	    	setRequestedOrientation(portraitOrientation);	
		}
	}
}
