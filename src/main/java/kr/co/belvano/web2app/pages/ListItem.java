/*
 * Holds one row's data for ItemAdapter: a viewType choosing text, image or icon, the strings for
 * each, and an int sortKey used for ordering.
 */
package kr.co.belvano.web2app.pages;

public class ListItem implements Comparable<Object> {

	int viewType;

	String[] texts = new String[3];
	String[] images = new String[4];
	String[] icons = new String[4];

	int kind;
	int rank;
	int sortKey;

	@Override
	public int compareTo(Object another) {
		return this.compareSortKey((ListItem) another);
	}

	public int compareSortKey(ListItem another) {
		return (this.sortKey < another.sortKey) ? -1 : (this.sortKey > another.sortKey) ? 1 : 0;
	}
}
