package kr.co.belvano.web2app.wizard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The wizard's tab strip: one tab per page title of the attached pager, laid out in a
 * DividerLinearLayout styled like the action bar's tab bar. A tap selects the page, and a page
 * change selects the tab.
 */
public class TabPageIndicator extends HorizontalScrollView implements WizardPagerController {
	private final DividerLinearLayout tabLayout;
	private final List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();
	private ViewPager pager;
	private int selectedIndex;
	private Runnable tabSelector;

	private final View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			pager.setCurrentItem(tabLayout.indexOfChild(view));
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the tabs over the whole width when they are narrower than the screen.
		setFillViewport(true);
		tabLayout = new DividerLinearLayout(context, android.R.attr.actionBarTabBarStyle);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void attachPager(ViewPager view) {
		if (pager == view) {
			return;
		}
		if (pager != null) {
			pager.setOnPageChangeListener(null);
		}
		pager = view;
		pager.setOnPageChangeListener(this);
		reset();
	}

	public void attachPagerAt(ViewPager view, int position) {
		attachPager(view);
		selectPage(position);
	}

	/**
	 * Rebuilds the tabs from the adapter's titles and keeps the selection within the new count.
	 */
	public void reset() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext(), null, android.R.attr.actionBarTabStyle);
			tab.setGravity(Gravity.CENTER);
			tab.setText(adapter.getPageTitle(i));
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(tabClickListener);
			tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		selectPage(Math.min(selectedIndex, count - 1));
		requestLayout();
	}

	public void selectPage(int position) {
		selectedIndex = position;
		pager.setCurrentItem(position);
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == position);
		}
		if (position >= 0 && position < tabLayout.getChildCount()) {
			scrollToTab(tabLayout.getChildAt(position));
		}
	}

	/**
	 * Centres the tab once it has been laid out.
	 */
	private void scrollToTab(final View tab) {
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
		tabSelector = new Runnable() {
			public void run() {
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				tabSelector = null;
			}
		};
		post(tabSelector);
	}

	public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
		listeners.add(listener);
	}

	public void onPageScrollStateChanged(int state) {
		for (ViewPager.OnPageChangeListener listener : listeners) {
			listener.onPageScrollStateChanged(state);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		for (ViewPager.OnPageChangeListener listener : listeners) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		selectPage(position);
		for (ViewPager.OnPageChangeListener listener : listeners) {
			listener.onPageSelected(position);
		}
	}
}
