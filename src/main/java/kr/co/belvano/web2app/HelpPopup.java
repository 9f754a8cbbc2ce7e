package kr.co.belvano.web2app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * First-run help. Start sets the flag and closes it; closing it any other way leaves the flag
 * unset, so the help comes again on the next start.
 */
public class HelpPopup extends Dialog {

	private boolean startPressed = false;

	public HelpPopup(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_popup);

		Button startButton = (Button) findViewById(R.id.btnHelpStart);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPressed = true;
				dismiss();
			}
		});
	}

	public boolean isStartPressed() {
		return startPressed;
	}
}
