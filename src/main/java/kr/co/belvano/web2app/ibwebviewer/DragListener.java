/*
 * Callbacks DndListView makes as a dragged row's overlay appears, moves and goes away.
 */
package kr.co.belvano.web2app.ibwebviewer;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDragStart(View itemView);
	void onDragMove(int x, int y, ListView listView);
	void onDragEnd(View itemView);
} // DragListener
