/*
 * Builds the sign-up, login, change-password and reset-password dialogs from layouts. Each
 * dialog's input views are kept in shared fields, so the caller's commit listener can read what
 * was typed through the getters after the click. Each show method rebinds only the fields its own
 * layout has, so a getter returns the value from the most recently shown dialog that bound that
 * field. Commit is handed to the caller's listener and cancel only dismisses. The login dialog is
 * prefilled from the stored session.
 */
package kr.co.belvano.web2app.users;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.WebAppUtils;

public class AccountDialogs {
	private Context context;
	private UserSession userSession;
	
	/**
	 * Any show method may reassign these. A getter called before any dialog has bound its field
	 * throws NullPointerException.
	 */
	private EditText etUserId, etPasswdCurrent, etPasswd1, etPasswd2;
	private CheckBox cbAutoLogin;

	public AccountDialogs(Context context) {
		this.context = context;
		// Built once per instance and read only by showLoginDialog to prefill its inputs.
		userSession = new UserSession(this.context);
	}
	
    /**
     * Returns the created dialog so the caller can dismiss it itself, for example from the
     * Facebook click handler. It binds the user id and both new-password fields, but not the
     * current password or the auto-login checkbox, so getCurrentPasswdText and isAutoLoginChecked
     * still point at views from an earlier dialog.
     */
    public AlertDialog showJoinDialog(DialogInterface.OnClickListener listener, View.OnClickListener facebookListener) {
    	String commitText   = context.getResources().getString(R.string.commit);
		String cancelText   = context.getResources().getString(R.string.cancel);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is null because the builder supplies the dialog's own container through
        // setView.
        View view = inflater.inflate(R.layout.setting_join, null);

        // Facebook
        LinearLayout facebookLayout = (LinearLayout) view.findViewById(R.id.layoutFacebook);
        facebookLayout.setOnClickListener(facebookListener);
        
        // Input
        etUserId = (EditText) view.findViewById(R.id.etUserId);
        etPasswd1 = (EditText) view.findViewById(R.id.etPasswd1);
        etPasswd2 = (EditText) view.findViewById(R.id.etPasswd2);

        String title = context.getResources().getString(R.string.make_account);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(view);
        dialog.setPositiveButton(commitText, listener);
        dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(title);

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
		return alertDialog;
    }
    
    /**
     * Binds the user id, current password and auto-login checkbox, then fills them from
     * UserSession before showing.
     */
    public AlertDialog showLoginDialog(DialogInterface.OnClickListener listener, View.OnClickListener facebookListener) {
		String commitText   = context.getResources().getString(R.string.commit);
		String cancelText   = context.getResources().getString(R.string.cancel);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setting_login, null);
		
		// Facebook
		LinearLayout facebookLayout = (LinearLayout) view.findViewById(R.id.layoutFacebook);
		facebookLayout.setOnClickListener(facebookListener);
		
		etUserId = (EditText) view.findViewById(R.id.etUserId);
		etPasswdCurrent  = (EditText) view.findViewById(R.id.etPasswdCurrent);
		
		cbAutoLogin = (CheckBox) view.findViewById(R.id.cbAutoLogin);
		// On releases before Jelly Bean the checkbox label is forced to white. Later releases keep
		// the color set in the layout.
		if (!WebAppUtils.isJellyBeanOrLater()) {
			cbAutoLogin.setTextColor(Color.parseColor("#ffffff"));
		}
		
		// The user id is always prefilled. The password and the checked state are restored only
		// when the stored autoLogin flag is exactly "Y". Otherwise the password field stays empty
		// and the checkbox keeps its layout default.
		etUserId.setText(userSession.getUserId());
		if ("Y".equals(userSession.getAutoLogin())) {
			etPasswdCurrent.setText(userSession.getPasswd());
			cbAutoLogin.setChecked(true);
		}
		
		String title = context.getResources().getString(R.string.login);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(view);
		dialog.setPositiveButton(commitText, listener);
		dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		dialog.setTitle(title);

		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
		return alertDialog;
	}
    
    /**
     * Uses Builder.show(), which creates and shows the dialog in one call. No dialog is returned,
     * so only its buttons can close it. It binds the current, new and confirm password fields.
     */
    public void showChangePasswdDialog(DialogInterface.OnClickListener listener) {
		String commitText = context.getResources().getString(R.string.commit);
		String cancelText = context.getResources().getString(R.string.cancel);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setting_change_passwd, null);

		// Input
		etPasswdCurrent  = (EditText) view.findViewById(R.id.etPasswdCurrent);
		etPasswd1        = (EditText) view.findViewById(R.id.etPasswd1);
		etPasswd2        = (EditText) view.findViewById(R.id.etPasswd2);

		String title = context.getResources().getString(R.string.change_passwd);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(view);
		dialog.setPositiveButton(commitText, listener);
		dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		dialog.setTitle(title);
		dialog.show();
	}
    
	/**
	 * Inflates the same layout as the change dialog and uses the same title, but hides the
	 * current-password label and field. getCurrentPasswdText then reads a field the user cannot
	 * see or edit.
	 */
	public void showResetPasswdDialog(DialogInterface.OnClickListener listener) {
		String commitText   = context.getResources().getString(R.string.commit);
		String cancelText   = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setting_change_passwd, null);

		// Input
		TextView tvPasswdCurrent = (TextView) view.findViewById(R.id.tvPasswdCurrent);
		
		etPasswdCurrent  = (EditText) view.findViewById(R.id.etPasswdCurrent);
		etPasswd1        = (EditText) view.findViewById(R.id.etPasswd1);
		etPasswd2        = (EditText) view.findViewById(R.id.etPasswd2);

		tvPasswdCurrent.setVisibility(View.GONE);
		etPasswdCurrent.setVisibility(View.GONE);
		
		String title = context.getResources().getString(R.string.change_passwd);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(view);
		dialog.setPositiveButton(commitText, listener);
		dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		dialog.setTitle(title);
		dialog.show();
	}
	
	public String getUserIdText() {
		return etUserId.getText().toString();
	}

	public String getCurrentPasswdText() {
		return etPasswdCurrent.getText().toString();
	}

	public String getNewPasswdText() {
		return etPasswd1.getText().toString();
	}

	public String getConfirmPasswdText() {
		return etPasswd2.getText().toString();
	}

	public boolean isAutoLoginChecked() {
		return cbAutoLogin.isChecked();
	}

	/**
	 * Empties only the new and confirm fields and leaves the current password in place, for
	 * example so the user can retype after a mismatch.
	 */
	public void clearPasswdInputs() {
		etPasswd1.setText("");
		etPasswd2.setText("");
	}
}
