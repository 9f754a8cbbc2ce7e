// Stand-in for the Facebook SDK's ShareDialog: takes the content to share and only logs it (tag "ShareDialog").
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareOpenGraphContent;

public class ShareDialog {
	public ShareDialog(Activity activity) {
	}

	public void show(ShareOpenGraphContent content) {
		Log.i("ShareDialog", "show " + content);
	}
}
