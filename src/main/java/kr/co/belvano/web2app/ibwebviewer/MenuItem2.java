/*
 * Plain menu entry record whose natural order compares only the order field, so sorting a list
 * puts entries in ascending order.
 */
package kr.co.belvano.web2app.ibwebviewer;

public class MenuItem2 implements Comparable {
	String key;
	String type;
	String link;
	String icon;
	int order;
	
	@Override
	public int compareTo(Object other) { return this.compareByOrder((MenuItem2)other); } // compareTo()
	public int compareByOrder(MenuItem2 item) { return (this.order<item.order ? -1 : (this.order>item.order ? 1 : 0)); } // compareByOrder
	
} // MenuItem2
