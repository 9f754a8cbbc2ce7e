/*
 * Base activity for YouTube player screens that handles failed player initialization. A
 * user-recoverable error shows the library's error dialog under request code 1; when a result for
 * that code comes back, the player is initialized again through the provider the subclass returns.
 * Any other error is shown in a long toast.
 */
package kr.co.belvano.web2app.youtube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	
	private static final int recoveryRequestCode = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		
		if (errorReason.isUserRecoverableError()) {
			// Recover from a user-recoverble error
			errorReason.getErrorDialog(this, recoveryRequestCode).show();
		} else {
			// show error to user 
			Toast.makeText(this, String.format("There was an error initializing the YouTubePlayer (%1$s)", errorReason.toString()), Toast.LENGTH_LONG).show();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so the retry runs even when the user cancels the
		// recovery dialog.
		if (requestCode == recoveryRequestCode) {
		// Re-initialize the provider on recoverable error
			getPlayerProvider().initialize("YOUR_YOUTUBE_API_KEY", this);
		}
	}
	
	// Override this method in your Acticity class 
	protected abstract YouTubePlayer.Provider getPlayerProvider();
}
