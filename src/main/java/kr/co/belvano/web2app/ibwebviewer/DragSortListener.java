/*
 * Receives the adapter positions a dragged row left and landed on.
 */
package kr.co.belvano.web2app.ibwebviewer;

public interface DragSortListener {
	void onItemMoved(int from, int to);
} // DragSortListener
