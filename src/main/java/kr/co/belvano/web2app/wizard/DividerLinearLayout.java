/*
 * LinearLayout that draws a divider drawable between visible children. It reads divider,
 * showDividers and dividerPadding from a style. During measurement it reserves room by setting
 * margins on children, and onDraw paints the dividers into those gaps. hasDividerBefore decides
 * each placement, so measuring and drawing agree on where dividers go.
 */
package kr.co.belvano.web2app.wizard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

class DividerLinearLayout extends LinearLayout {

	
	/**
	 * Bit flags for showDividers; only SHOW_MIDDLE is tested in this class.
	 */
	private static final int SHOW_NONE = 0;
	private static final int SHOW_BEGINNING = 1;
	private static final int SHOW_MIDDLE = 1 << 1;

	/**
	 * The TypedArray indexes 0, 1 and 2 in the constructor read these attributes in this order.
	 */
	private static final int[] DIVIDER_ATTRS = new int[] {
		android.R.attr.divider,
		android.R.attr.showDividers,
		android.R.attr.dividerPadding
	};

	private int dividerWidth;
	private int dividerHeight;
	private Drawable divider;
	private int showDividers;
	private int dividerPadding;

	public DividerLinearLayout(Context ctx, int style) {
		super(ctx);	

		// No AttributeSet is passed, so the values come only from the style resource.
		final TypedArray ta = ctx.obtainStyledAttributes(null, DIVIDER_ATTRS, style, 0);
		setDividerDrawable(ta.getDrawable(0));
		dividerPadding = ta.getDimensionPixelSize(2, 0);
		// A bit mask; with the default 0 no divider is placed or drawn.
		showDividers = ta.getInteger(1, 0);
		ta.recycle();
	}

	/**
	 * Caches the intrinsic size used for margins and bounds. A null drawable zeroes both and sets
	 * willNotDraw, so onDraw is skipped entirely.
	 */
	@Override
	public void setDividerDrawable(Drawable d) {
		if (d == divider) {
			return;
		}
		divider = d;
		if (d != null) {
			dividerWidth = d.getIntrinsicWidth();
			dividerHeight = d.getIntrinsicHeight();
		} else {
			dividerWidth = 0;
			dividerHeight = 0;
		}
		setWillNotDraw(d == null);
		requestLayout();
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// Sets the divider thickness as a margin on the side facing the previous visible child.
		// For example, a 2px divider in a vertical layout gives the child topMargin 2, leaving a
		// 2px gap. The margin is replaced, not added to, so any margin set on that side elsewhere
		// is lost.
		final int index = indexOfChild(child);
		final int orientation = getOrientation();
		final LayoutParams params = (LayoutParams) child.getLayoutParams();
		if (hasDividerBefore(index)) {
			if (orientation == VERTICAL) {
				params.topMargin = dividerHeight;
			} else {
				params.leftMargin = dividerWidth;
			}
		}

		final int count = getChildCount();
		if (index == count - 1) {
			if (hasDividerBefore(count)) {
				if (orientation == VERTICAL) {
					params.bottomMargin = dividerHeight;
				} else {
					params.rightMargin = dividerWidth;
				}
			}
		}


		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
				parentHeightMeasureSpec, heightUsed);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Children are drawn after onDraw, so a divider sits beneath any child that overlaps its
		// gap.
		if (divider != null) {
			if (getOrientation() == VERTICAL) {
				drawVerticalDividers(canvas);
			} else {
				drawHorizontalDividers(canvas);
			}
		}
		super.onDraw(canvas);
	}

	private void drawVerticalDividers(Canvas canvas) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child != null && child.getVisibility() != GONE) {
				if (hasDividerBefore(i)) {
					final LayoutParams lp = (LayoutParams) child.getLayoutParams();
					// Subtracting topMargin moves up into the gap reserved in
					// measureChildWithMargins.
					final int top = child.getTop() - lp.topMargin;
					drawHorizontalDivider(canvas, top);
				}
			}
		}

		if (hasDividerBefore(count)) {
			final View child = getChildAt(count - 1);
			int bottom = 0;
			if (child == null) {
				bottom = getHeight() - getPaddingBottom() - dividerHeight;
			} else {
				bottom = child.getBottom();
			}
			drawHorizontalDivider(canvas, bottom);
		}
	}

	private void drawHorizontalDividers(Canvas canvas) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child != null && child.getVisibility() != GONE) {
				if (hasDividerBefore(i)) {
					final LayoutParams lp = (LayoutParams) child.getLayoutParams();
					// Same as the vertical case: leftMargin locates the reserved gap to the
					// child's left.
					final int left = child.getLeft() - lp.leftMargin;
					drawVerticalDivider(canvas, left);
				}
			}
		}
		if (hasDividerBefore(count)) {
			final View child = getChildAt(count - 1);
			int right = 0;
			if (child == null) {
				right = getWidth() - getPaddingRight() - dividerWidth;
			} else {
				right = child.getRight();
			}		
			drawVerticalDivider(canvas, right);
		}
	}

	/**
	 * Spans the width inside the padding, inset by dividerPadding at both ends, with the
	 * drawable's intrinsic height.
	 */
	private void drawHorizontalDivider(Canvas canvas, int top) {
		divider.setBounds(getPaddingLeft() + dividerPadding, top,
				getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
		divider.draw(canvas);
	}

	/**
	 * Spans the height inside the padding, inset by dividerPadding at both ends, with the
	 * drawable's intrinsic width.
	 */
	private void drawVerticalDivider(Canvas canvas, int left) {
		divider.setBounds(left, getPaddingTop() + dividerPadding,
				left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
		divider.draw(canvas);
	}

	/**
	 * True only when SHOW_MIDDLE is set, the index is neither 0 nor getChildCount(), and some
	 * earlier child is not GONE. With children A (GONE), B and C, index 1 gives false and index 2
	 * gives true.
	 */
	private boolean hasDividerBefore(int childIndex) {
		if (childIndex == 0 || childIndex == getChildCount() || (showDividers & SHOW_MIDDLE) == 0) {
			return false;
		}
		boolean hasVisibleViewBefore = false;
		for (int i = childIndex - 1; i >= 0; i--) {
			if (getChildAt(i).getVisibility() != GONE) {
				hasVisibleViewBefore = true;
				break;
			}
		}
		return hasVisibleViewBefore;
	}
}
