/*
 * Supplies rows for a list of MenuItem2 entries. It binds each entry's key, type and icon into a
 * recycled row view and wires the modify, delete and page buttons to listeners the caller passes
 * in. Each button carries its row position as its tag, so one shared listener can tell which row
 * was clicked. The adapter also serves as the reorder and remove callback, and it edits the very
 * list object it was given, so moves and removals show up in the caller's list too.
 */
package kr.co.belvano.web2app.ibwebviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.WebAppUtils;

public final class MenuAdapter extends BaseAdapter implements DragSortListener, RemoveListener {
	
	/**
	 * This empty list is replaced in initialize by the caller's list reference.
	 */
	private List<MenuItem2> items = new ArrayList<MenuItem2>();
	private View.OnClickListener modifyClickListener, deleteClickListener, pageClickListener;
	private LayoutInflater inflater;
	private Context context;
	private int[] layoutIds;
	private int[] viewIds;
	
	@Override
	public Object getItem(int position) {
		// Returns the entry's key string rather than the MenuItem2, so callers that cast the
		// result get a String.
		return getItemKey(position);
	} // getItem()
	
	public MenuAdapter(Context context, List<MenuItem2> items,
			View.OnClickListener modifyClickListener, View.OnClickListener deleteClickListener, View.OnClickListener pageClickListener) {
		// Default row layout and view ids, listed in the order getView reads them.
		initialize(context, new int[] { R.layout.ib_webviewer_row },
				new int[] { R.id.tvMenuName, R.id.tvMenuUrl, R.id.ivIcon, R.id.ivModify, R.id.ivDelete, R.id.ivPage },
				items, modifyClickListener, deleteClickListener, pageClickListener);
	} // MenuAdapter()
	
	/**
	 * getView reads viewIds[0..5] in the order title, description, icon, modify, delete, page, and
	 * only layoutIds[0].
	 */
	public MenuAdapter(Context context, int[] layoutIds, int[] viewIds, List<MenuItem2> items,
			View.OnClickListener modifyClickListener, View.OnClickListener deleteClickListener, View.OnClickListener pageClickListener) {
		initialize(context, layoutIds, viewIds, items, modifyClickListener, deleteClickListener, pageClickListener);
	} // MenuAdapter()
	
	private void initialize(Context context, int[] layoutIds, int[] viewIds, List<MenuItem2> items,
			View.OnClickListener modifyClickListener, View.OnClickListener deleteClickListener, View.OnClickListener pageClickListener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.viewIds = viewIds;
		this.layoutIds = layoutIds;
		this.items = items;
		this.modifyClickListener = modifyClickListener;
		this.deleteClickListener = deleteClickListener;
		// The page listener is attached to the button shown only for "Web2app_page" rows.
		this.pageClickListener = pageClickListener;
	} // initialize()
	
	@Override
	public int getCount() {
		return items.size();
	} // getCount()
	
	public String getItemKey(int position) {
		return items.get(position).key;
	} // getItemKey()
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so an entry's id changes when rows move.
		return position;
	} // getItemId()
	
	
	/**
	 * Holds the six views found in a row, so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView titleView;
		TextView descriptionView;
		ImageView pageButton;
		ImageView iconView;
		ImageView modifyButton;
		ImageView deleteButton;
	} // ViewHolder
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutIds[0], null);
			holder = new ViewHolder();
			holder.titleView = (TextView)convertView.findViewById(viewIds[0]);
			holder.descriptionView = (TextView)convertView.findViewById((viewIds[1]));
			holder.iconView = (ImageView)convertView.findViewById(viewIds[2]);
			holder.modifyButton = (ImageView)convertView.findViewById(viewIds[3]);
			holder.deleteButton = (ImageView)convertView.findViewById(viewIds[4]);
			holder.pageButton = (ImageView)convertView.findViewById(viewIds[5]);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		} // if: 뷰를 생성할 필요가 있는지 check
		// Built-in keys get localized titles from resources; any other key is shown as its own
		// title.
		if("ib_option".equals(items.get(position).key)) {
			holder.titleView.setText(context.getResources().getString(R.string.menu_option_title));
		} else if("ib_all".equals(items.get(position).key)) {
			holder.titleView.setText(context.getResources().getString(R.string.menu_all_title));
		} else if("ib_finish".equals(items.get(position).key)) {
			holder.titleView.setText(context.getResources().getString(R.string.menu_finish_title));
		} else if("ib_publisher".equals(items.get(position).key)) {
			holder.titleView.setText(context.getResources().getString(R.string.menu_publisher_title));
		} else if("ib_home".equals(items.get(position).key)) {
			holder.titleView.setText(context.getResources().getString(R.string.menu_home_title));
		} else if("ib_talkwithadmin".equals(items.get(position).key)) {
			//운영자와 대화
			holder.titleView.setText(context.getResources().getString(R.string.menu_talk_with_admin));
		} else {
			holder.titleView.setText(items.get(position).key);
		}
		
		holder.descriptionView.setText(items.get(position).type);
		// A null or empty icon gets the default image; names that isMenuIconId accepts are looked
		// up as drawable resources by name; any other value is decoded as an image file, sampled
		// down to about 48dp square.
		if(items.get(position).icon != null && !"".equals(items.get(position).icon)) {
			if(WebAppUtils.isMenuIconId(items.get(position).icon)) {//default icon
				int resID = context.getResources().getIdentifier(items.get(position).icon , "drawable", context.getPackageName());
				Drawable dr = context.getResources().getDrawable(resID);
				holder.iconView.setImageDrawable(dr);
			} else {
				Bitmap bm = WebAppUtils.decodeSampledFile(items.get(position).icon, WebAppUtils.dpToPx(context, 48), WebAppUtils.dpToPx(context, 48));
				holder.iconView.setImageBitmap(bm);
			}
		} else {
			Drawable dr = context.getResources().getDrawable(R.drawable.ic_default_menu);
			holder.iconView.setImageDrawable(dr);
		}
		// The tags are set again on every bind because a recycled view may have been bound to
		// another position before.
		holder.modifyButton.setTag(position);
		holder.modifyButton.setOnClickListener(modifyClickListener);
		holder.deleteButton.setTag(position);
		holder.deleteButton.setOnClickListener(deleteClickListener);
		
		
		//Web2app_page 타입일 때만 편집 버튼 표시
		if("Web2app_page".equals(items.get(position).type)) {
			holder.pageButton.setVisibility(View.VISIBLE);
			holder.pageButton.setTag(position);
			holder.pageButton.setOnClickListener(pageClickListener);
		} else {
			// Hidden explicitly because a recycled view may have shown the button for a page row
			// earlier.
			holder.pageButton.setVisibility(View.GONE);
		}
		
		return convertView;
	} // getView()
	
	@Override
	public void onItemRemoved(int position) {
		// Positions outside the list are ignored.
		if (position >= 0 && position < items.size()) {
			items.remove(position);
		}
	} // onItemRemoved()
	
	@Override
	public void onItemMoved(int from, int to) {
		// Remove-then-insert puts the item at index to of the final list: moving from 1 to 3 in
		// [A,B,C,D,E] gives [A,C,D,B,E]; positions outside the list throw
		// IndexOutOfBoundsException.
		MenuItem2 item = items.get(from);
		items.remove(from);
		items.add(to, item);
	} // onItemMoved()

} // MenuAdapter
