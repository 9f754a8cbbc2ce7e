/*
 * Walks a view tree and clears background and image drawables, then detaches children so the views
 * no longer reference them.
 */
package kr.co.belvano.web2app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViewReleaser {
	
	private ViewReleaser() {
	}
	
	/**
	 * Depth-first: each child is released before its parent's child list is cleared. A null view
	 * is ignored.
	 */
	public static void releaseView(View v) {
		if(v == null) return;

		v.setBackgroundDrawable(null);

		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			int childCount =vg.getChildCount();

			for(int i=0;i<childCount;++i) {
				releaseView(vg.getChildAt(i));
			}
			
			// AdapterView throws on removeAllViews, so its children stay attached.
			if((v instanceof AdapterView) == false) {
				vg.removeAllViews();
			}
		}

		if(v instanceof ImageView) {
			((ImageView)v).setImageDrawable(null);
		}
	}		

	/**
	 * References whose view was already collected yield null, which releaseView skips.
	 */
	public static void releaseViews(List<WeakReference<View>> views) {
		for(WeakReference<View> v : views) {
			releaseView(v.get());
		}
	}
	
}
