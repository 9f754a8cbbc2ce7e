/*
 * Turns a ListView into a drag-to-reorder list. A touch that goes down inside the horizontal span
 * of a row's view tagged "MoveList" starts a drag, and the touches that follow feed the drag
 * instead of normal list scrolling. While dragging, a bitmap copy of the row sits in a separate
 * window overlay that follows the finger up and down and is removed when the gesture ends. The
 * drag listener hears of the start, each move and the end, and the move listener gets the from and
 * to adapter positions when both are valid.
 */
package kr.co.belvano.web2app.ibwebviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DndListView extends ListView {	
	DragListener dragListener;
	DragSortListener itemMoveListener;
	RemoveListener itemRemoveListener;
	
	/**
	 * Set by a down inside the handle and cleared by any action other than down or move; while
	 * false, events fall through to the normal ListView handling.
	 */
	boolean dragging;
	
	//드래그 처리를 위한 인스턴스 변수들
	int dragFromPosition;
	int dropPosition;
	/**
	 * Subtracted from the touch Y to get the overlay window's y; the ACTION_DOWN case shows how it
	 * is built.
	 */
	int touchOffset;
	ImageView dragView;
	GestureDetector gestureDetector;
	/**
	 * Any value other than 1 makes onTouchEvent take the second child path when it looks for the
	 * handle.
	 */
	int viewMode;//1: 레이아웃 1, 2: 레이아웃 2
	
	public DndListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	} // DndListView()
	
	public void setItemMoveListener(DragSortListener listener) {
		this.itemMoveListener = listener;
	}
	
	public void setItemRemoveListener(RemoveListener listener) {
		this.itemRemoveListener = listener;
	}
	
	public void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}
	
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//이하 터치이벤트 처리
		final int action = ev.getAction();
		final int X = (int) ev.getX();
		final int Y = (int) ev.getY();
		
		// pointToPosition gives an adapter position, and subtracting the first visible position
		// turns it into a child index; an index outside the children gives null, and then no
		// handle span is found.
		View child = this.getChildAt(pointToPosition(X, Y)-getFirstVisiblePosition());
		int left=0,right=0;
		
		if(child!=null) {			
			View target = ((ViewGroup)child).getChildAt(0);
			// The handle is reached through a fixed chain of child indexes that depends on
			// viewMode, so the row layout must keep that nesting.
			View viewToMove = viewMode == 1 ? ((ViewGroup)((ViewGroup)((ViewGroup)target).getChildAt(0)).getChildAt(0)).getChildAt(0) :
				((ViewGroup)((ViewGroup)target).getChildAt(1)).getChildAt(0);
			
			
			if("MoveList".equals(viewToMove.getTag().toString())) {
				int[] location = new int[2];
				
				viewToMove.getLocationOnScreen(location);
				left = location[0];
				right = location[0] + viewToMove.getWidth();
			}
		}
		
		// left and right stay 0 when no handle is found, so X > 0 && X < 0 can't both hold and no
		// drag starts.
		if (action == MotionEvent.ACTION_DOWN && X > left && X < right) {
			dragging = true;
		}
		
		
		if (!dragging) { 
			return super.onTouchEvent(ev); 
		}
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				dragFromPosition = pointToPosition(X, Y);
				if (dragFromPosition == INVALID_POSITION) break;
				
				int itemPosition = dragFromPosition - getFirstVisiblePosition();
				touchOffset = Y - getChildAt(itemPosition).getTop();
				// After both steps, touchOffset is Y - rowTop - (rawY - Y), so the overlay's y at
				// the first touch, Y - touchOffset, is the row's top in screen terms; with the
				// list at screen y 200, Y 50 and row top 30, touchOffset is -180 and the overlay y
				// is 230.
				touchOffset -= (int) ev.getRawY() - Y;				
				
				startDrag(itemPosition, Y);
				updateDragView(0, Y);
				break;
			case MotionEvent.ACTION_MOVE:
				updateDragView(0, Y);
				break;
			default:
				// Any action other than down or move, such as up or cancel, ends the drag and
				// takes the drop position under the finger.
				dragging = false;
				dropPosition = pointToPosition(X, Y);
				stopDrag(dragFromPosition - getFirstVisiblePosition());
				if (itemMoveListener != null && dragFromPosition != INVALID_POSITION && dropPosition != INVALID_POSITION) {
					itemMoveListener.onItemMoved(dragFromPosition, dropPosition);
				}
				break;
		}
		return true;
	} // onTouchEvent()
	
	private void updateDragView(int x, int y) {
		if (dragView != null) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams)dragView.getLayoutParams();
			// onTouchEvent always passes 0 for x, so the overlay moves only vertically.
			params.x = x;
			params.y = y - touchOffset;
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			
			wm.updateViewLayout(dragView, params);			
			
			if (dragListener != null) {
				dragListener.onDragMove(x, y, null);
			}
		}
	} // updateDragView()
	
	private void startDrag(int itemIndex, int y) {
		//ImageView에 막대기 그림 출력 
		stopDrag(itemIndex);
		
		View item = getChildAt(itemIndex);
		if (item == null) return;
		
		item.setDrawingCacheEnabled(true);
		
		// The drawing cache is turned on only to take this snapshot; createBitmap makes a separate
		// bitmap, so it stays usable after the cache is turned off.
		Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
		if(bm != null){
			if (dragListener != null) {
				dragListener.onDragStart(item);
			}
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = Gravity.TOP;
			params.x = 0;
			params.y = y - touchOffset;
			
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The overlay neither takes focus nor takes touches, so move and up events keep
			// reaching this list under it.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;
			
			Context context = getContext();
			ImageView v = new ImageView(context);
			v.setImageBitmap(bm);
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(v, params);
			dragView = v;
			item.setDrawingCacheEnabled(false);
		}
	} // startDrag()
	
	private void stopDrag(int itemIndex) {
		if (dragView != null) {
			if (dragListener != null) {
				// The listener gets the child at the index the caller worked out from
				// dragFromPosition.
				dragListener.onDragEnd(getChildAt(itemIndex));
			}
			dragView.setVisibility(GONE);
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
	} // stopDrag()
	
} // DndListView
