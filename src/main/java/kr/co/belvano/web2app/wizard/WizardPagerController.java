/*
 * Contract for a ViewPager-bound control that hears page changes, selects pages and forwards
 * changes to other listeners.
 */
package kr.co.belvano.web2app.wizard;

import android.support.v4.view.ViewPager;

public interface WizardPagerController extends ViewPager.OnPageChangeListener {
	public void attachPager(ViewPager pager);
	public void attachPagerAt(ViewPager pager, int position);
	public void selectPage(int position);
	public void addPageChangeListener(ViewPager.OnPageChangeListener listener);
	public void reset();
}
