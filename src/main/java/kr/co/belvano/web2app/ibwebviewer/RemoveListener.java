/*
 * Receives the position of a list item to remove.
 */
package kr.co.belvano.web2app.ibwebviewer;

public interface RemoveListener {
	public void onItemRemoved(int position);
} // RemoveListener
