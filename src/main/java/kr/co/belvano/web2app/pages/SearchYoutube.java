/*
 * Lets the user search YouTube videos and returns the chosen video's id as the "input_youtubeid"
 * extra with RESULT_OK, or RESULT_CANCELED on back or up. The query comes from the action bar
 * SearchView on Jelly Bean and later, or from a text box in the layout on older versions. Each new
 * search clears the shared videos list, the page token and the pager, then starts a SearchTask.
 * The task fetches up to 25 results in the background, then parses them on the UI thread, appends
 * them to videos and refreshes the adapter. ScrollPager starts the next page's task as the list
 * nears its end, using the token the last parse stored.
 */
package kr.co.belvano.web2app.pages;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchYoutube extends Activity {

	/**
	 * Shared by the adapter, the parser and finishWithSelection. A tapped row's position indexes
	 * this list.
	 */
	ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
	private VideoAdapter adapter;
	private ImageLoader imageLoader;
	private EditText searchInput;

	private long appSrno;
	private long pagesSrno;

	private ScrollPager scrollListener;
	/**
	 * Null before the first page, a token while more pages exist, and "" once a response has none.
	 * The pager only fetches while the token is not "".
	 */
	private String nextPageToken = null;
	private String query = null;
	
	final String apiKey = "YOUR_YOUTUBE_API_KEY";

	String pendingText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView. Jelly Bean and later get an
		// action bar to hold the SearchView; older versions get no title bar, because the layout
		// draws its own.
		if (WebAppUtils.isJellyBeanOrLater()) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		Intent intent = getIntent();
		appSrno = intent.getLongExtra("app_srno", 0);
		pagesSrno = intent.getLongExtra("pages_srno", 0);

		setContentView(R.layout.search_youtube);

		imageLoader = new ImageLoader(this);		
		setupViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back returns RESULT_CANCELED with no video id.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	finishWithSelection(0, -1);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

		// Only Jelly Bean and later get the menu with the SearchView; older versions search
		// through the layout's own box.
		if (WebAppUtils.isJellyBeanOrLater()) {

			getMenuInflater().inflate(R.menu.search_youtube, menu);

			SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
	        searchView.setQueryHint(getResources().getString(R.string.search_youtube));
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					
					SearchYoutube.this.query = query;
					// A new query replaces the shown results and starts again from the first page.
					videos.clear();
					adapter.notifyDataSetChanged();
					nextPageToken = null;
					scrollListener.reset();
					new SearchTask().execute();

					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return true;
				}
			});
	        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					
					// Closing empties the query and the shown list. nextPageToken and the pager
					// keep their values until the next submit.
					query = "";
					videos.clear();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
					
					return false;
				}
			});
	        
			ActionBar actionBar = this.getActionBar();
			actionBar.setIcon(android.R.drawable.ic_menu_search);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		}

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow cancels, the same as back.
			case android.R.id.home:
				finishWithSelection(0, -1);
				break;
			default:
				break;
		}
		
        return true;
    }

	public void setupViews() {

		LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);

		// The custom title bar and search box are shown only where no action bar SearchView
		// exists.
		if (!WebAppUtils.isJellyBeanOrLater()) {
			layoutTitle.setVisibility(View.VISIBLE);
			layoutSearch.setVisibility(View.VISIBLE);
		} else {
			layoutTitle.setVisibility(View.GONE);
			layoutSearch.setVisibility(View.GONE);
		}

		ImageView ibBack = (ImageView) findViewById(R.id.ibBack);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection(0, -1);
			}
		});
		
		searchInput = (EditText) findViewById(R.id.etSearch);
		ImageButton ibSearch = (ImageButton) findViewById(R.id.ibSearch);
		// Resets the list, token and pager the same way a SearchView submit does; fetchResults
		// then reads the text box itself.
		ibSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videos.clear();
				adapter.notifyDataSetChanged();
				nextPageToken = null;
				scrollListener.reset();
				new SearchTask().execute();
			}
		});

		videos.clear();
		scrollListener = new ScrollPager();

		ListView searchlist = (ListView) findViewById(R.id.searchlist);
		// The adapter holds the same videos list, so changing videos and then calling
		// notifyDataSetChanged is what updates the rows.
		adapter = new VideoAdapter(this, R.layout.search_youtube_row, videos);
		searchlist.setOnScrollListener(scrollListener);
		searchlist.setAdapter(adapter);

		scrollListener.reset();
	}
	
	public class ScrollPager implements AbsListView.OnScrollListener {

		private int pageCount = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public void reset() {
			pageCount = 0;
			previousTotal = 0;
			loading = true;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// A rise in the item count means the requested page has arrived. For example, with
			// previousTotal 0 and 25 rows, loading clears, previousTotal becomes 25 and pageCount
			// becomes 1. Because reset sets loading to true, an empty list never starts a fetch.
			if (loading && (totalItemCount > previousTotal)) {
				loading = false;
				previousTotal = totalItemCount;
				pageCount++;
			}
			// Load the next page once the list is scrolled near its end
			if (!loading && !"".equals(nextPageToken)
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)) {

				// Example: with 25 rows, 10 of them visible from row 5, 25 - 10 = 15 <= 5 + 10 =
				// 15, so the next page is requested.
				new SearchTask().execute();

				// Blocks further requests until the item count grows again. A page that adds no
				// rows therefore stops paging.
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	public class VideoAdapter extends ArrayAdapter<VideoItem> {

		private VideoItem currentItem;
		private ArrayList<VideoItem> items;

		public VideoAdapter(Context context, int textViewResourceId, ArrayList<VideoItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

				// currentItem is a field shared across calls, set again at the start of each call
				// on the UI thread.
				currentItem = items.get(position);

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.search_youtube_row, null);

				ImageView thumbnail = (ImageView) convertView.findViewById(R.id.img);
				// Splits the URL at its last slash and percent-encodes only the file name, turning
				// + into %20. For example, default.jpg passes unchanged.
				String urlPrefix = currentItem.getThumbnailUrl().substring(0, currentItem.getThumbnailUrl().lastIndexOf("/") + 1);
				String urlAfterfix = currentItem.getThumbnailUrl().substring(currentItem.getThumbnailUrl().lastIndexOf("/") + 1, currentItem.getThumbnailUrl().length());

				try {
					urlAfterfix = URLEncoder.encode(urlAfterfix, "EUC-KR").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				String thumbnailUrl = urlPrefix + urlAfterfix;
				imageLoader.displayImage(thumbnailUrl, thumbnail);

				// The tag carries the row's position so the click handler can index videos.
				convertView.setTag(position);
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						finishWithSelection(1, position);
					}
				});

			TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
			tvTitle.setText(currentItem.getTitle());

			TextView tvDate = (TextView) convertView.findViewById(R.id.date);
			tvDate.setText(currentItem.getPublishedDate());

			return convertView;

		}

	}

	/**
	 * selected 1 returns videos[position]'s id with RESULT_OK; any other value returns
	 * RESULT_CANCELED with an empty Intent. Either way the activity finishes.
	 */
	public void finishWithSelection(int selected, int position) {

		Intent data = new Intent();
		if (selected == 1) {
			data.putExtra("input_youtubeid", videos.get(position).getVideoId());
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}
	
	private class SearchTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jsonObject;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Runs off the UI thread, so the network read does not block the UI.
			jsonObject = fetchResults();
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// The results join the list on the UI thread, where the ListView reads it.
			try {
				parseResults(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyUpdated(result);
		}
		
		protected void notifyUpdated(Void v) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
			
	}
	
	/**
	 * Builds the search URL for the current query and page token, performs a blocking GET and
	 * returns the body parsed as JSON.
	 */
	public JSONObject fetchResults() {

		// Jelly Bean and later use the last query submitted in the SearchView; older versions use
		// the text box.
		String searchText = (WebAppUtils.isJellyBeanOrLater()) ? query : searchInput.getText().toString();

		String encodedValue = searchText;
		if (searchText != null) {
			try {
				encodedValue = URLEncoder.encode(searchText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String RequestURI;
		// Later pages add pageToken; the first request, with the token null or "", leaves it out.
		if (nextPageToken != null && !"".equals(nextPageToken)) {
			RequestURI = getString(R.string.youtube_api_url) + "/search?pageToken="
					+ nextPageToken + "&"
					+ "maxResults=25"
					+ "&order=relevance"
					+ "&part=snippet"
					+ "&q=" + encodedValue
					+ "&key=" + apiKey;
		} else {
			RequestURI = getString(R.string.youtube_api_url) + "/search?maxResults=25"
					+ "&order=relevance"
					+ "&part=snippet"
					+ "&q=" + encodedValue
					+ "&key=" + apiKey;
		}
		// Logs the request with the key replaced by ****.
		WebAppUtils.logInfo("", RequestURI.replace(apiKey, "****"));
		
		HttpGet httpget = new HttpGet(RequestURI);
		HttpResponse response;
		StringBuilder builder = new StringBuilder();

		try {
			HttpClient client = new DefaultHttpClient();
			response = client.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			// Appends each byte as one char, mapping byte values 0 to 255 to the same code points;
			// parseResults decodes titles again.
			while ((b = stream.read()) != -1) {
				builder.append((char) b);
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		// After a network failure builder stays empty, parsing fails and an empty object is
		// returned. parseResults then sets nextPageToken to "" and throws on the missing items
		// array, so paging stops and the list stays unchanged.
		JSONObject data = new JSONObject();
		try {
			data = new JSONObject(builder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	private void parseResults(JSONObject data) throws JSONException {

		// The last page has no nextPageToken; the token becomes "" and paging stops.
		this.nextPageToken = data.optString("nextPageToken");
		JSONArray jItems = data.getJSONArray("items");

		for (int j = 0; j < jItems.length(); j++) {

			JSONObject jItem = jItems.getJSONObject(j);

			String videoId = "";
			String title = "";
			String thumbnailUrl = "";
			String publishedDate = "";

			// Results with no id, snippet, videoId or title are skipped. A missing publishedAt or
			// thumbnails instead throws, which ends the loop and keeps the items already added.
			if (jItem.isNull("id") || jItem.isNull("snippet") ) {
				continue;
			}

			JSONObject jId = jItem.getJSONObject("id");
			if (jId.isNull("videoId"))
				continue;
			videoId = jId.getString("videoId");

			JSONObject jSnippet = jItem.getJSONObject("snippet");

			if (jSnippet.isNull("title"))
				continue;
			title = jSnippet.getString("title");
			// The response bytes were read as single chars; decode them again as UTF-8
			try {
				title = new String (title.getBytes("8859_1"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				title = "";
			}

			// Keeps the first ten characters of publishedAt, the yyyy-MM-dd date part of the
			// timestamp.
			publishedDate = jSnippet.getString("publishedAt").substring(0, 10);

			JSONObject jThumbnails = jSnippet.getJSONObject("thumbnails");
			// Uses the URL of the default-size thumbnail.
			thumbnailUrl = jThumbnails.getJSONObject("default").getString(
					"url");
			
			videos.add(new VideoItem(videoId, title, thumbnailUrl, publishedDate));
		}
	}
}
