/*
 * Shows ListItem rows in a list and edits the caller's list in place when rows are dragged or
 * removed. getView picks a layout and view id by each item's viewType: 1 gives a text row that
 * renders HTML, 2 an image row, and any other value an icon row. Image and icon rows decode a file
 * path into a square thumbnail through loadThumbnail, then rotate it by the file's EXIF angle. The
 * items field refers to the same list the caller passed in, so removals and moves change that list
 * directly.
 */
package kr.co.belvano.web2app.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.ibwebviewer.DragSortListener;
import kr.co.belvano.web2app.ibwebviewer.RemoveListener;
import kr.co.belvano.web2app.util.WebAppUtils;

public final class ItemAdapter extends BaseAdapter implements DragSortListener, RemoveListener {

	private List<ListItem> items = new ArrayList<ListItem>();
	private LayoutInflater inflater;
	private int[] ids, layouts;
	private Context context;

	/**
	 * Returns the item's sortKey as a String, not the ListItem itself.
	 */
	@Override
	public Object getItem(int position) {
		return getItemKey(position);
	}

	/**
	 * The layouts and ids arrays are indexed by row kind: 0 for text, 1 for image, 2 for icon.
	 */
	public ItemAdapter(Context ctx, List<ListItem> pItems, View.OnClickListener plusClick, View.OnClickListener minusClick) {
		// Text rows use the platform's one-line item, image and icon rows its item with an icon.
		init(ctx, new int[] { android.R.layout.simple_list_item_1, android.R.layout.activity_list_item, android.R.layout.activity_list_item },
				new int[] { android.R.id.text1, android.R.id.icon, android.R.id.icon }, pItems, plusClick, minusClick);
	}

	public ItemAdapter(Context ctx, int[] layouts, int[] ids, List<ListItem> pItems, View.OnClickListener plusClick, View.OnClickListener minusClick) {
		init(ctx, layouts, ids, pItems, plusClick, minusClick);
	}

	private void init(Context ctx, int[] layouts, int[] ids, List<ListItem> pItems, View.OnClickListener plusClick, View.OnClickListener minusClick) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.ids = ids;
		this.layouts = layouts;
		items = pItems;		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Reads the package-private sortKey field of the item at that position.
	 */
	public String getItemKey(int position) {
		return String.valueOf(items.get(position).sortKey);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageview = null;
		TextView textview = null;
		ImageView iconview = null;
		View viewRow = null;

		// Inflates a new row on every call and does not reuse convertView, so each row starts with
		// no earlier content.
		if (items.get(position).viewType == 1) {
			viewRow = inflater.inflate(layouts[0], null);
			textview = (TextView) viewRow.findViewById(ids[0]);
		} else if (items.get(position).viewType == 2) {
			viewRow = inflater.inflate(layouts[1], null);
			imageview = (ImageView) viewRow.findViewById(ids[1]);
		} else {
			viewRow = inflater.inflate(layouts[2], null);
			iconview = (ImageView) viewRow.findViewById(ids[2]);
		}
		
		if (items.get(position).viewType == 1) {
			// A null or empty text shows an empty row instead of passing null to Html.fromHtml.
			if (items.get(position).texts[0] == null || "".equals(items.get(position).texts[0])) {
				textview.setText("");
			} else {
				textview.setText(Html.fromHtml(items.get(position).texts[0]));
			}
		} else if (items.get(position).viewType == 2) {
			// Image rows read images[0]. A null or empty path leaves the ImageView without a
			// bitmap.
			if (items.get(position).images[0] != null && !"".equals(items.get(position).images[0])) {
				String imagePath = items.get(position).images[0];
				int rotation = WebAppUtils.getExifRotation(imagePath);
				imageview.setImageBitmap(WebAppUtils.rotateBitmap(loadThumbnail(imagePath), rotation));
			}
		} else {
			// Icon rows read icons[1], not icons[0].
			if (items.get(position).icons[1] != null && !"".equals(items.get(position).icons[1])) {
				String imagePath = items.get(position).icons[1];
				int rotation = WebAppUtils.getExifRotation(imagePath);
				iconview.setImageBitmap(WebAppUtils.rotateBitmap(loadThumbnail(imagePath), rotation));
			}
		}
		
		return viewRow;
	}

	@Override
	public void onItemRemoved(int position) {
		// An out-of-range position is ignored.
		if (position >= 0 && position < items.size()) {
			items.remove(position);
		}
	}

	@Override
	public void onItemMoved(int from, int to) {
		// The target index counts from the list after removal. For example, moving from 0 to 2 in
		// [A,B,C,D] gives [B,C,D] and then [B,C,A,D]. Both indexes must be valid.
		ListItem item = items.get(from);
		items.remove(from);
		items.add(to, item);
	}
	
	/**
	 * Decodes the file sampled down to the density-scaled size, then scales it to exactly that
	 * size on both sides. Returns null if decoding fails.
	 */
	public Bitmap loadThumbnail(String imagePath) {
		
		int thumbnailSize = WebAppUtils.getDensityScaledSize(context);
		
		Bitmap bitmap = WebAppUtils.decodeSampledFile(imagePath, thumbnailSize, thumbnailSize);
		if (bitmap != null) {
			bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
		}
		
		return bitmap;
	}
}
