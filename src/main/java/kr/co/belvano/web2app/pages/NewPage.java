/*
 * Edits one page of an app as an ordered list of paragraphs. Each paragraph is text (type 1),
 * image (type 2) or video link (type 3), stored as a Paragraph row plus named Para_Setup rows in
 * the local database. onCreate settles the page's srno, creating a Pages row when none is passed,
 * then loads the rows on a background thread; the results replace the shared paragraphs list on
 * the UI thread. Toolbar and row menus start child activities, the camera, the gallery or a
 * thumbnail download, and onActivityResult inserts or updates a row at once and changes the list.
 * savePage rewrites all of the page's rows from the list in its current order, and
 * finishWithResult hands pages_srno back to the caller.
 */
package kr.co.belvano.web2app.pages;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.ibwebviewer.DndListView;
import kr.co.belvano.web2app.ibwebviewer.DragListener;
import kr.co.belvano.web2app.ibwebviewer.DragSortListener;
import kr.co.belvano.web2app.ibwebviewer.RemoveListener;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.ViewReleaser;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.wizard.WizardDialogBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPage extends Activity {

	/**
	 * Shared connection for insertPage, savePage, insertParagraph, updateParagraph and
	 * deleteParagraph, each of which opens and closes it around its statements; nextParaSrno and
	 * nextParaOrder run queries on it and so must be called while it is open.
	 */
	private Web2AppDatabase db;
	/**
	 * appSrno and pagesSrno appear in the where clause of every query, so all reads and writes
	 * stay inside this one page of this one app.
	 */
	private long appSrno;
	private long pagesSrno;
	/**
	 * Only the value "Y" enables the link button; null or any other value shows a toast instead.
	 */
	private String payUser;
	private String pageName;
	private WizardDialogBuilder inputDialogs;
	/**
	 * Kept as a field so the anonymous listeners built alongside the image dialog can dismiss it
	 * after they run.
	 */
	private AlertDialog dialog;
	private ImageLoader imageLoader;

	/**
	 * onActivityResult relies on this numbering: the replace codes 15 and 16 are the only image
	 * codes above REQUEST_IMAGE_CAPTURE (13), which is how it tells a replacement from a new
	 * image.
	 */
	private static final int REQUEST_TEXT_INPUT = 11;
	private static final int REQUEST_IMAGE_PICK = 12;
	private static final int REQUEST_IMAGE_CAPTURE = 13;
	private static final int REQUEST_YOUTUBE_SEARCH = 14;
	private static final int REQUEST_IMAGE_PICK_REPLACE = 15;
	private static final int REQUEST_IMAGE_CAPTURE_REPLACE = 16;
	private static final int REQUEST_YOUTUBE_REPLACE = 17;

	/**
	 * Set by openCamera to the file the camera is asked to write, or by a gallery result to the
	 * picked image; it is saved in the instance state so a result that arrives after recreation
	 * still finds the file.
	 */
	private Uri photoUri;

	private PopupWindow popupMenu;
	/**
	 * Position of the row whose menu was last opened; the replace results and the link menu read
	 * it later, after the popup has closed, so it is also kept across recreation.
	 */
	private int selectedIndex;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With an action bar the save and up actions live in the options menu; without one,
		// initViews shows the in-layout title bar with its own back and save buttons.
		if (WebAppUtils.isJellyBeanOrLater()) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.new_page);

		db = new Web2AppDatabase(this);
		inputDialogs = new WizardDialogBuilder(this);
		imageLoader = new ImageLoader(this);

		Intent intent = getIntent();
		// Defaults to 0 when the caller passes no app id.
		appSrno = intent.getLongExtra("app_srno", 0);
		payUser = intent.getStringExtra("pay_user");

		pageName = intent.getStringExtra("pages_name");
		String pagesSrnoExtra = intent.getStringExtra("pages_srno");
		// A missing or empty "pages_srno" extra means a new page. A Pages row is created at once,
		// so paragraphs have a pages_srno to attach to. A recreated editor keeps the page it made,
		// the file the camera was asked to write and the row a result is for.
		if (savedInstanceState != null) {
			pagesSrno = savedInstanceState.getLong("pages_srno");
			photoUri = savedInstanceState.getParcelable("photo_uri");
			selectedIndex = savedInstanceState.getInt("selected_index");
		} else if (pagesSrnoExtra == null || "".equals(pagesSrnoExtra)) {
			pagesSrno = insertPage(pageName);
		} else {
			pagesSrno = Long.valueOf(pagesSrnoExtra);
		}

		// initViews must run before any load, because the loaders call notifyDataSetChanged on the
		// adapter it builds; createHandler must run before triggerLoad, which sends its message to
		// messageHandler.
		initViews();
		createHandler();
		// A recreated editor reads its rows at once, since a result for one of them arrives before
		// the loader's turn.
		if (savedInstanceState != null) {
			loadParagraphs();
		} else {
			triggerLoad();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads back when savedInstanceState is not
		// null.
		super.onSaveInstanceState(outState);
		outState.putLong("pages_srno", pagesSrno);
		outState.putParcelable("photo_uri", photoUri);
		outState.putInt("selected_index", selectedIndex);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the whole list and returns pages_srno to the caller before the event reaches
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			savePage(true);
			finishWithResult();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (WebAppUtils.isJellyBeanOrLater()) {
			// Item id 101 is the save case in onOptionsItemSelected; the item and the action bar
			// setup exist only on versions that have an action bar.
			MenuItem item = menu.add(Menu.NONE, 101, 1,
					getResources().getString(R.string.new_page_save));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(R.drawable.ic_save);

			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.action_settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like Back: save, then finish with the page's srno.
		case android.R.id.home:
			savePage(true);
			finishWithResult();
			break;
		case 101:
			// Save keeps the editor open, unlike home and Back.
			savePage(true);
			break;
		}

		return true;
	}

	public void initViews() {
		// Hide top Menu
		LinearLayout ll = (LinearLayout) findViewById(R.id.layoutTitle);

		if (!WebAppUtils.isJellyBeanOrLater()) {
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}

		// These buttons belong to the title bar that is visible only without an action bar.
		ImageView img = (ImageView) findViewById(R.id.ibBack);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePage(true);
				finishWithResult();
			}
		});
		ImageButton imgBtn = (ImageButton) findViewById(R.id.ibSave);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePage(true);
			}
		});

		imgBtn = (ImageButton) findViewById(R.id.ibText);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Empty input_data and sort with no input_position open the input screen for a new
				// text paragraph; the result is handled under REQUEST_TEXT_INPUT.
				Intent intent = new Intent(NewPage.this, NewPageInput.class);
				intent.putExtra("app_srno", appSrno);
				intent.putExtra("input_data", "");
				intent.putExtra("sort", "");
				startActivityForResult(intent, REQUEST_TEXT_INPUT);
			}
		});

		imgBtn = (ImageButton) findViewById(R.id.ibImage);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Menu labels and listeners are matched by index: the camera comes first, then the
				// album.
				String[] menuItems = {
						getResources().getString(
								R.string.popupmenu_image_camera),
						getResources()
								.getString(R.string.popupmenu_image_album) };
				View.OnClickListener[] menuOnClickListeners = {
						new View.OnClickListener() {
							public void onClick(View v) {
								// openCamera sets photoUri before the camera starts, so the
								// capture result knows which file to read.
								openCamera(REQUEST_IMAGE_CAPTURE);
								popupMenu.dismiss();
							}
						},
						new View.OnClickListener() {
							public void onClick(View v) {
								popupMenu.dismiss();
								View.OnClickListener okOnClickListener = new View.OnClickListener() {
									public void onClick(View v) {
										// Both the plain click listener and the dialog's positive
										// button open the gallery for a new image.
										openGallery(REQUEST_IMAGE_PICK);
										dialog.dismiss();
									}
								};
								DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface, int i) {
										openGallery(REQUEST_IMAGE_PICK);
										dialog.dismiss();
									}
								};
								DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface, int i) {
										dialog.dismiss();
									}
								};

								dialog = inputDialogs
										.createImageDialog(
												okOnClickListener,
												positiveOnClickListener,
												cancelOnClickListener,
												getResources()
														.getString(
																R.string.add_images),
												getResources()
														.getString(
																R.string.add_images_desc));
								dialog.show();
							}
						} };

				popupMenu = WebAppUtils.createPopupMenu(NewPage.this, null,
						menuItems, menuOnClickListeners);
			}
		});

		imgBtn = (ImageButton) findViewById(R.id.ibLink);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!"Y".equals(payUser)) {
					String errorMessage = getResources().getString(
							R.string.alert_no_pay_user);
					WebAppUtils.showToast(NewPage.this, errorMessage);
				} else {
					String[] menuItems = {
							getResources()
									.getString(
											R.string.popupmenu_link_input),
							getResources().getString(
									R.string.popupmenu_link_search) };
					View.OnClickListener[] menuOnClickListeners = {
							new View.OnClickListener() {
								public void onClick(View v) {

									popupMenu.dismiss();

									DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											final String id = inputDialogs
													.getAnswer();
											if (id != null
													&& !"".equals(id)) {
												// Position -1 tells addYoutubeParagraph, through
												// fetchYoutubeThumbnail, to append a new link
												// paragraph instead of replacing one.
												fetchYoutubeThumbnail(id, -1);
											}
										}
									};

									inputDialogs
											.showYoutubeDialog(
													okClickListener,
													getResources()
															.getString(
																	R.string.popupmenu_link_input),
													"",
													1);
								}
							},
							new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(
											NewPage.this,
											SearchYoutube.class);
									intent.putExtra("app_srno", appSrno);
									// The search screen's result comes back under
									// REQUEST_YOUTUBE_SEARCH with the chosen id in the
									// input_youtubeid extra.
									intent.putExtra("pages_srno", pagesSrno);
									startActivityForResult(intent,
											REQUEST_YOUTUBE_SEARCH);
									popupMenu.dismiss();
								}
							} };

					popupMenu = WebAppUtils.createPopupMenu(NewPage.this,
							null, menuItems, menuOnClickListeners);
				}
			}
		});

		TextView tv = (TextView) findViewById(R.id.tvMenuName);
		tv.setText(pageName);

		listView = (ListView) findViewById(R.id.dndList);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, final View itemView,
					final int position, long id) {
				// Stored before any menu opens, because the replace flows read selectedIndex after
				// the popup has been dismissed.
				selectedIndex = position;
				// viewType picks the menu: 1 gives modify or delete text, 2 gives a replacement
				// image from the camera or album or delete, and every other value is handled as a
				// link.
				if (paragraphs.get(position).viewType == 1) {
					String[] menuItems = {
							getResources().getString(
									R.string.popupmenu_text_modify),
							getResources()
									.getString(R.string.popupmenu_delete) };
					View.OnClickListener[] menuOnClickListeners = {
							new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(
											NewPage.this,
											NewPageInput.class);
									intent.putExtra("app_srno", appSrno);
									// The row's position and its current text (texts[0]) and sort
									// value (texts[2]) prefill the input screen; a result with a
									// position of 0 or more updates that row instead of adding
									// one.
									intent.putExtra("input_position", position);
									intent.putExtra("input_data",
											paragraphs.get(position).texts[0]);
									intent.putExtra("sort",
											paragraphs.get(position).texts[2]);
									startActivityForResult(intent,
											REQUEST_TEXT_INPUT);
									popupMenu.dismiss();
								}
							},
							new View.OnClickListener() {
								public void onClick(View v) {
									// The row's view is released before deleteParagraph removes
									// the database rows and the list entry at this position.
									ViewReleaser.releaseView(itemView);
									deleteParagraph(position);
									popupMenu.dismiss();
								}
							} };

					popupMenu = WebAppUtils.createPopupMenu(NewPage.this, null,
							menuItems, menuOnClickListeners);
				} else if (paragraphs.get(position).viewType == 2) {
					String[] menuItems = {
							getResources().getString(
									R.string.popupmenu_image_camera),
							getResources().getString(
									R.string.popupmenu_image_album),
							getResources()
									.getString(R.string.popupmenu_delete) };
					View.OnClickListener[] menuOnClickListeners = {
							new View.OnClickListener() {
								public void onClick(View v) {
									// The replace request codes make onActivityResult update the
									// selected row's image instead of appending a new one.
									openCamera(REQUEST_IMAGE_CAPTURE_REPLACE);
									popupMenu.dismiss();
								}
							},
							new View.OnClickListener() {
								public void onClick(View v) {
									openGallery(REQUEST_IMAGE_PICK_REPLACE);
									popupMenu.dismiss();
								}
							},
							new View.OnClickListener() {
								public void onClick(View v) {
									ViewReleaser.releaseView(itemView);
									deleteParagraph(position);
									popupMenu.dismiss();
								}
							} };

					popupMenu = WebAppUtils.createPopupMenu(NewPage.this, null,
							menuItems, menuOnClickListeners);
				} else {
					String[] menuItems = {
							getResources().getString(
									R.string.popupmenu_link_input),
							getResources().getString(
									R.string.popupmenu_link_search),
							getResources()
									.getString(R.string.popupmenu_delete) };
					View.OnClickListener[] menuOnClickListeners = {
							new View.OnClickListener() {
								public void onClick(View v) {
									DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											final String id = inputDialogs
													.getAnswer();
											if (id != null
													&& !"".equals(id)) {
												// Replaces the link at selectedIndex instead of
												// appending one.
												fetchYoutubeThumbnail(id, selectedIndex);
											}
										}
									};

									inputDialogs
											.showYoutubeDialog(
													okClickListener,
													getResources()
															.getString(
																	R.string.popupmenu_link_input),
													paragraphs
															.get(selectedIndex).icons[0],
													1);
									popupMenu.dismiss();
								}
							},
							new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(
											NewPage.this,
											SearchYoutube.class);
									intent.putExtra("app_srno", appSrno);
									intent.putExtra("pages_srno", pagesSrno);
									// The current id is passed to the search screen; its result
									// arrives under REQUEST_YOUTUBE_REPLACE and replaces the
									// selected row.
									intent.putExtra("input_youtubeid",
											paragraphs.get(selectedIndex).icons[0]);
									startActivityForResult(intent,
											REQUEST_YOUTUBE_REPLACE);
									popupMenu.dismiss();
								}
							},
							new View.OnClickListener() {
								public void onClick(View v) {
									ViewReleaser.releaseView(itemView);
									deleteParagraph(position);
									popupMenu.dismiss();
								}
							} };

					popupMenu = WebAppUtils.createPopupMenu(NewPage.this, null,
							menuItems, menuOnClickListeners);
				}
			}
		});

		// Drag sorting is wired only when the layout's list view is a DndListView; a plain
		// ListView still shows and edits rows but cannot reorder them.
		if (listView instanceof DndListView) {
			((DndListView) listView).setItemMoveListener(moveListener);
			((DndListView) listView).setItemRemoveListener(removeListener);
			((DndListView) listView).setDragListener(dragListener);
			((DndListView) listView).setViewMode(2);
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};

		View.OnClickListener itemOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};

		View.OnClickListener checkOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};

		// Layouts are given in the order text, image, link, along with the ids of the views the
		// rows fill in; the adapter shares the paragraphs list, so changes to that list appear
		// after notifyDataSetChanged.
		adapter = new ItemAdapter(
				this,
				new int[] { R.layout.new_page_text, R.layout.new_page_image,
						R.layout.new_page_link },
				new int[] { R.id.tvText, R.id.ivImage, R.id.ivLink,
						R.id.ivMoveList }, paragraphs, onClickListener,
				itemOnClickListener);

		listView.setAdapter(adapter);

	}

	// Doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public long insertPage(String pagesName) {
		// 신규Pages nextSrno 구하기
		long nextSrno = 1;
		db.open();
		String sql = "Select Max(pages_srno) From Pages Where app_srno = "
				+ appSrno;
		Cursor crs = db.rawQuery(sql);
		if (crs.getCount() > 0) {
			crs.moveToFirst();
			nextSrno = crs.getInt(0) + 1;
		}
		crs.close();

		// The HTML file path is derived from the app and the new srno and stored with the row.
		String filename = WebAppUtils.getHtmlFilePath(this, appSrno, nextSrno);
		sql = "Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values ("
				+ nextSrno
				+ ", "
				+ appSrno
				+ ", '" + escapeSql(pagesName) + "', '" + escapeSql(filename) + "')";
		db.execSql(sql);
		db.close();
		return nextSrno;
	}

	/**
	 * paragraphs is the single list shown by the adapter and written by savePage; the code
	 * replaces its contents only inside runOnUiThread, and the editing paths that change it run on
	 * the UI thread.
	 */
	private ListView listView;
	/**
	 * Static and reassigned by every createHandler call; it is created in onCreate on the UI
	 * thread, so posts to it run there.
	 */
	private static Handler messageHandler;
	private ItemAdapter adapter;
	private List<ListItem> paragraphs = new ArrayList<ListItem>();

	private void triggerLoad() {
		// 스레드로 데이터 읽어오기 이부분을 호출함..
		Message msg = Message.obtain();
		msg.obj = "run";
		messageHandler.sendMessage(msg);
	}

	// Drag drop 관련
	private DragSortListener moveListener = new DragSortListener() {
		@Override
		public void onItemMoved(int from, int to) {
			// Reordering is delegated to the adapter, which holds the same paragraphs list;
			// savePage then writes the paragraphs in the new list order.
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof ItemAdapter) {
				((ItemAdapter) adapter).onItemMoved(from, to);
				listView.invalidateViews();
			}
		}
	};

	private RemoveListener removeListener = new RemoveListener() {
		@Override
		public void onItemRemoved(int position) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof ItemAdapter) {
				((ItemAdapter) adapter).onItemRemoved(position);
				listView.invalidateViews();
			}
		}
	};

	private DragListener dragListener = new DragListener() {
		// onDragStart stores the row's previous background colour in defBackgroundColor so that
		// onDragEnd can restore it; a drag end without a matching start would restore a stale
		// value.
		int backgroundColor = 0xe0103010;
		int defBackgroundColor;

		@Override
		public void onDragStart(View itemView) {

			// The original row is hidden during the drag and shown again in onDragEnd.
			itemView.setVisibility(View.INVISIBLE);
			defBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
		}

		@Override
		public void onDragEnd(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defBackgroundColor);
		}

		@Override
		public void onDragMove(int x, int y, ListView listView) {
		}
	};

	private void createHandler() {
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				WebAppUtils.logInfo("", "handleMessage " + msg.obj);
				if ("run".equals(msg.obj)) {
					// Only the "run" message triggers a load; any other message is just logged.
					loadDataInBackground();
				}
			}
		};
	}

	public void loadDataInBackground() {
		// loadParagraphs reads the database off the UI thread, and any exception it throws is
		// logged and ends the thread.
		Thread threadReadData = new Thread() {
			public void run() {
				try {
					loadParagraphs();
					// Posted only after loadParagraphs returns; its runOnUiThread list replacement
					// was queued on the same main looper first, so dataReadyTask sees the new
					// size.
					messageHandler.post(dataReadyTask);

				} catch (Exception ex) {
					WebAppUtils.logInfo("", ex.getMessage());
				}

				WebAppUtils.logInfo("", "RunThreadData run finsh");
			}
		};

		threadReadData.start();

		WebAppUtils.logInfo("", "threadReadData.start");
	}

	// loadParagraphs가 끝나고... 일함
	private Runnable dataReadyTask = new Runnable() {
		public void run() {

			int paragraphCount = paragraphs.size();
			// An empty page shows a notice toast, but the list is refreshed either way.
			if (paragraphCount < 1) {
				String errorMessage = getResources().getString(
						R.string.alert_nomenudata);
				
				WebAppUtils.showToast(NewPage.this, errorMessage);
			}

			NewPage.this.runOnUiThread(new Runnable() {
				public void run() {
					NewPage.this.adapter.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Rebuilds the list from the database in para_order. sortKey is the 1-based list position. The
	 * rows are read into a list of this thread's own through a connection of its own, and the shown
	 * list is replaced on the UI thread, where the adapter and the editing use it.
	 */
	public void loadParagraphs() {
		final List<ListItem> loaded = new ArrayList<ListItem>();
		Web2AppDatabase db = new Web2AppDatabase(this);

		db.open();
		String sql = "Select para_srno, para_type, para_order From Paragraph Where app_srno = "
				+ appSrno
				+ " and pages_srno = "
				+ pagesSrno
				+ " order by para_order";

		WebAppUtils.logInfo("", "local sql: " + sql);

		Cursor crs = db.rawQuery(sql);
		int rows = crs.getCount();
		// Each type fixes the slot order of its values: a setup's name is looked up in setups, and
		// its index picks the array slot, for example a text paragraph's Sort goes to texts[2].
		crs.moveToFirst();

		for (int ii = 0; ii < rows; ii++) {
			int paraSrno = crs.getInt(0);
			int paraType = crs.getInt(1);

			ListItem item = new ListItem();
			// kind holds the page srno and rank holds para_srno; deleteParagraph and the update
			// paths use rank to find the row.
			item.kind = (int) pagesSrno;
			item.rank = paraSrno;
			item.viewType = paraType;

			String[] setups = null;
			if (paraType == 1) {
				setups = new String[] { "Data", "Fontsize", "Sort" };
			} else if (paraType == 2) {
				setups = new String[] { "Path", "Sort", "Width", "Height" };
			} else if (paraType == 3) {
				setups = new String[] { "YoutubeId", "Path", "Width", "Height" };
			}

			String sql2 = "Select setup_type, setup_name, setup_value, setup_order From Para_Setup Where app_srno = "
					+ appSrno
					+ " and pages_srno = "
					+ pagesSrno
					+ " and para_srno = "
					+ paraSrno + " order by setup_order";

			WebAppUtils.logInfo("", "local sql2: " + sql2);

			Cursor crs2 = db.rawQuery(sql2);
			int rows2 = crs2.getCount();
			crs2.moveToFirst();

			for (int jj = 0; jj < rows2; jj++) {
				String setupName = crs2.getString(1);
				String setupValue = crs2.getString(2);

				// Setups whose name is not in this type's list are skipped.
				int idx = WebAppUtils.indexOfString(setups, setupName);
				if (idx >= 0) {
					if (paraType == 1) {
						item.texts[idx] = setupValue;
					} else if (paraType == 2) {
						item.images[idx] = setupValue;
					} else if (paraType == 3) {
						item.icons[idx] = setupValue;
					}
				}
				crs2.moveToNext();
			}
			crs2.close();
			// sortKey follows the query's para_order order, 1 for the first row.
			item.sortKey = ii + 1;
			loaded.add(item);
			crs.moveToNext();
		}

		crs.close();
		db.close();
		WebAppUtils.logInfo("", "ReadDataCount:" + loaded.size());
		// The loaded items replace the list in one step on the UI thread, so the adapter never
		// sees a half-filled list.
		runOnUiThread(new Runnable() {
			public void run() {
				paragraphs.clear();
				paragraphs.addAll(loaded);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Writes the whole page from the in-memory list: all of the page's Para_Setup and Paragraph
	 * rows are deleted, then each paragraph is reinserted in list order. The list is therefore the
	 * source of truth, and dragged order or edits in memory become the stored order.
	 */
	public void savePage(boolean showMessage) {
		db.open();

		String sql = "Delete From Para_Setup Where app_srno = " + appSrno
				+ " and pages_srno = " + pagesSrno;
		db.execSql(sql);

		sql = "Delete From Paragraph Where app_srno = " + appSrno
				+ " and pages_srno = " + pagesSrno;
		db.execSql(sql);

		// Every viewType other than 1 or 2 is written with the link setup names, matching the menu
		// choice in initViews.
		for (int ii = 0; ii < paragraphs.size(); ii++) {
			String[] setups = null;
			if (paragraphs.get(ii).viewType == 1) {
				setups = new String[] { "Data", "Fontsize", "Sort" };
			} else if (paragraphs.get(ii).viewType == 2) {
				setups = new String[] { "Path", "Sort", "Width", "Height" };
			} else {
				setups = new String[] { "YoutubeId", "Path", "Width", "Height" };
			}

			long paraType = paragraphs.get(ii).viewType;
			// Because the page's rows were just deleted, each insert raises the maximum that the
			// next call reads, so srno and para_order both rise in list order.
			long paraSrno = nextParaSrno();
			long paraOrder = nextParaOrder();

			// rank is refreshed to the new srno so that later updates and deletes target the
			// reinserted row.
			paragraphs.get(ii).rank = (int) paraSrno;

			sql = "Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values ("
					+ String.valueOf(paraSrno)
					+ ", "
					+ String.valueOf(pagesSrno)
					+ ", "
					+ String.valueOf(appSrno)
					+ ", "
					+ String.valueOf(paraType)
					+ ", "
					+ String.valueOf(paraOrder) + ")";

			db.execSql(sql);

			// setup_srno and setup_order are both the 1-based slot index, and setup_type is always
			// '1'; null or empty values get no row, and loadParagraphs leaves those slots unset.
			for (int jj = 0; jj < setups.length; jj++) {
				if (paragraphs.get(ii).viewType == 1) {
					if (paragraphs.get(ii).texts[jj] != null
							&& !"".equals(paragraphs.get(ii).texts[jj])) {
						sql = "Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order) values ("
								+ String.valueOf(jj + 1l)
								+ ", "
								+ String.valueOf(paraSrno)
								+ ", "
								+ String.valueOf(pagesSrno)
								+ ", "
								+ String.valueOf(appSrno)
								+ ", '"
								+ setups[jj]
								+ "', '1', '"
								+ escapeSql(paragraphs.get(ii).texts[jj])
								+ "', "
								+ String.valueOf(jj + 1) + " )";
						db.execSql(sql);
					}
				} else if (paragraphs.get(ii).viewType == 2) {
					if (paragraphs.get(ii).images[jj] != null
							&& !"".equals(paragraphs.get(ii).images[jj])) {
						sql = "Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order) values ("
								+ String.valueOf(jj + 1l)
								+ ", "
								+ String.valueOf(paraSrno)
								+ ", "
								+ String.valueOf(pagesSrno)
								+ ", "
								+ String.valueOf(appSrno)
								+ ", '"
								+ setups[jj]
								+ "', '1', '"
								+ escapeSql(paragraphs.get(ii).images[jj])
								+ "', "
								+ String.valueOf(jj + 1) + " )";
						db.execSql(sql);
					}
				} else {
					// 전역변수 paragraphs[ii]의 각 인텍스 값중.. 빈값이 아니면
					if (paragraphs.get(ii).icons[jj] != null
							&& !"".equals(paragraphs.get(ii).icons[jj])) {
						sql = "Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order) values ("
								+ String.valueOf(jj + 1l)
								+ ", "
								+ String.valueOf(paraSrno)
								+ ", "
								+ String.valueOf(pagesSrno)
								+ ", "
								+ String.valueOf(appSrno)
								+ ", '"
								+ setups[jj]
								+ "', '1', '"
								+ escapeSql(paragraphs.get(ii).icons[jj])
								+ "', "
								+ String.valueOf(jj + 1) + " )";
						db.execSql(sql);
					}
				}
			}
		}
		// 어느 조건을 타더라도 불림..
		db.close();
		if (showMessage) {
			String errorMessage = getResources().getString(
					R.string.alert_save_page);

			WebAppUtils.showToast(NewPage.this, errorMessage);
		}
	}

	/**
	 * Appends one paragraph at the end of the page and returns its new para_srno as an int. setups
	 * and setupValues are matched by index, and values that are null or empty are not stored.
	 */
	public int insertParagraph(String[] setups, String[] setupValues,
			long paraType) {
		db.open();

		// Both are read with db already open and before the insert, so the new row gets max plus
		// one for both srno and order.
		long paraSrno = nextParaSrno();
		long paraOrder = nextParaOrder();

		// insert Paragraph
		String sql = "Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values ("
				+ String.valueOf(paraSrno)
				+ ", "
				+ String.valueOf(pagesSrno)
				+ ", "
				+ String.valueOf(appSrno)
				+ ", "
				+ String.valueOf(paraType)
				+ ", "
				+ String.valueOf(paraOrder) + ")";

		db.execSql(sql);

		// insert Para_Setup
		for (int ii = 0; ii < setups.length; ii++) {
			if (setupValues[ii] != null && !"".equals(setupValues[ii])) {
				sql = "Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order) values ("
						+ String.valueOf(ii + 1l)
						+ ", "
						+ String.valueOf(paraSrno)
						+ ", "
						+ String.valueOf(pagesSrno)
						+ ", "
						+ String.valueOf(appSrno)
						+ ", '"
						+ setups[ii]
						+ "', '1', '"
						+ escapeSql(setupValues[ii])
						+ "', "
						+ String.valueOf(ii + 1) + " )";
				db.execSql(sql);
			}
		}

		db.close();

		WebAppUtils.logInfo("", "AddParagraph positiveClick : save");
		return (int) paraSrno;
	}

	/**
	 * Writes setupValues[0] into the setup named Data of the paragraph with the given srno; no
	 * other value is stored here.
	 */
	public void updateParagraph(String[] setups, String[] setupValues,
			long paraType, int paraSrno) {
		db.open();

		// update Para_Setup
		String sql = "Update Para_Setup Set setup_value = '" + escapeSql(setupValues[0])
				+ "' Where para_srno = " + String.valueOf(paraSrno)
				+ " and pages_srno = " + String.valueOf(pagesSrno)
				+ " and app_srno = " + String.valueOf(appSrno)
				+ " and setup_name = 'Data' ";
		db.execSql(sql);

		db.close();
	}

	public void deleteParagraph(int position) {
		// rank is the para_srno that loadParagraphs or the insert paths set for this row.
		int paraSrno = paragraphs.get(position).rank;

		db.open();

		String sql = "Delete From Para_Setup Where app_srno = " + appSrno
				+ " and pages_srno = " + pagesSrno + " and para_srno = "
				+ paraSrno;
		// Setup rows are deleted before the paragraph row, both by para_srno within this page.
		db.execSql(sql);

		sql = "Delete From Paragraph Where app_srno = " + appSrno
				+ " and pages_srno = " + pagesSrno + " and para_srno = "
				+ paraSrno;
		db.execSql(sql);
		db.close();

		// The list entry is removed only after the database rows, so position still refers to the
		// same item when rank is read.
		paragraphs.remove(position);

		NewPage.this.runOnUiThread(new Runnable() {
			public void run() {
				NewPage.this.adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns the page's largest para_srno plus one, for example 4 when rows 1 to 3 exist; the
	 * caller must have opened db.
	 */
	public long nextParaSrno() {
		long paraSrno = 1l;
		String sql = "Select Max(para_srno) From Paragraph Where app_srno = "
				+ String.valueOf(appSrno) + " and pages_srno = "
				+ String.valueOf(pagesSrno);
		Cursor crs = db.rawQuery(sql);
		if (crs.getCount() > 0) {
			crs.moveToFirst();
			paraSrno = crs.getInt(0) + 1;
		}
		crs.close();

		return paraSrno;
	}

	/**
	 * Same rule for para_order, so a new paragraph sorts after all existing ones.
	 */
	public long nextParaOrder() {
		long paraOrder = 1l;
		String sql = "Select Max(para_order) From Paragraph Where app_srno = "
				+ String.valueOf(appSrno) + " and pages_srno = "
				+ String.valueOf(pagesSrno);
		Cursor crs = db.rawQuery(sql);
		if (crs.getCount() > 0) {
			crs.moveToFirst();
			paraOrder = crs.getInt(0) + 1;
		}
		crs.close();

		return paraOrder;
	}

	/**
	 * Stores a link paragraph whose id and thumbnail path fill slots 0 and 1; Width and Height
	 * stay empty and are not written.
	 */
	public void addYoutubeParagraph(String youtubeId, String path,
			int position) {

		String[] setups = { "YoutubeId", "Path", "Width", "Height" };
		final String[] setupValues = new String[setups.length];
		setupValues[0] = youtubeId;
		setupValues[1] = path;

		// -1 means append; any other position updates the paragraph at selectedIndex in the
		// database and the item at position in the list, and both callers pass either
		// selectedIndex or -1.
		if (position == -1) {
			insertParagraph(setups, setupValues, 3l);
			ListItem item = new ListItem();
			item.viewType = 3;
			item.icons[0] = setupValues[0];
			item.icons[1] = setupValues[1];
			item.sortKey = paragraphs.size() + 1;
			paragraphs.add(item);
		} else {
			updateParagraph(setups, setupValues, 3l,
					paragraphs.get(this.selectedIndex).rank);

			paragraphs.get(position).icons[0] = setupValues[0];
			paragraphs.get(position).icons[1] = setupValues[1];
		}

		NewPage.this.runOnUiThread(new Runnable() {
			public void run() {
				NewPage.this.adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Resolves a video id to a thumbnail image saved under the page, then adds or replaces a link
	 * paragraph; position follows the addYoutubeParagraph rule. The network and file work runs in
	 * doInBackground, and the list change runs in onPostExecute on the UI thread.
	 */
	public void fetchYoutubeThumbnail(final String youtubeId, final int position) {

		AsyncTask task = new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... arg0) {
				// 유투브 ID값을 사용해 유투브 영상의 썸네일 이미지를 가져오는 로직

				String path = "";

				// The id is URI-encoded so characters in user input cannot break the query string.
				String url = getString(R.string.youtube_api_url) + "/videos?id="
						+ Uri.encode(youtubeId)
						+ "&key=YOUR_API_KEY&part=snippet";
				HttpGet get = new HttpGet(url);
				HttpClient client = new DefaultHttpClient();
				StringBuilder sb = new StringBuilder();
				try {
					HttpResponse res = client.execute(get);
					InputStream is = res.getEntity().getContent();
					int read = -1;
					// Bytes are appended one by one as chars; a network failure leaves the builder
					// partly filled or empty.
					while ((read = is.read()) != -1) {
						sb.append((char) read);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Starts as an empty object so that a failed parse falls through to the
				// getJSONArray call below, which throws a caught JSONException and leaves path
				// empty.
				JSONObject jsonParser = new JSONObject();
				try {
					jsonParser = new JSONObject(sb.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// Only the first item's default thumbnail url is used; an empty items array
					// also leaves path empty.
					JSONArray array = jsonParser.getJSONArray("items");
					if (array.length() > 0) {
						JSONObject video = array.getJSONObject(0);
						JSONObject snippet = video.getJSONObject("snippet");
						JSONObject thumbnails = snippet
								.getJSONObject("thumbnails");
						JSONObject small = thumbnails.getJSONObject("default");
						String imgPath = small.getString("url");
						String pathString = imgPath.substring(0,
								imgPath.lastIndexOf("/") + 1);
						String fileName = imgPath.substring(
								imgPath.lastIndexOf("/") + 1, imgPath.length());
						try {

							// URL encoding turns spaces into '+', which is then rewritten as %20
							// for use in a path.
							fileName = URLEncoder.encode(fileName, "EUC-KR");
							fileName = fileName.replace("+", "%20");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						imgPath = pathString + fileName;
						Bitmap bitmap = imageLoader.getBitmap(imgPath);
						if (bitmap != null) {

							// The image is saved only when the download returned a bitmap;
							// otherwise path stays empty.
							path = WebAppUtils.getHtmlImageFilePath(NewPage.this,
									appSrno, pagesSrno);
							WebAppUtils.saveIconPng(NewPage.this, path, bitmap, 100);
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return path;
			}

			@Override
			protected void onPostExecute(String path) {
				// An empty path covers every failure above and produces the not-found toast
				// instead of a paragraph.
				if (!"".equals(path)) {
					addYoutubeParagraph(youtubeId, path, position);
				} else {
					WebAppUtils.showToast(NewPage.this,
							getResources().getString(
									R.string.alert_youtube_not_found));
				}
			}

		};
		task.execute(new Integer[0]);
	}

	private void openGallery(int requestId) {
		// Picks from the shared image store; the chosen content URI comes back in the result's
		// data.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, requestId);
	}

	private void openCamera(int requestId) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera is told to write a new file under the page; photoUri keeps its location for
		// the result.
		String imgFile = WebAppUtils.getHtmlImageFilePath(this, appSrno, pagesSrno);
		photoUri = Uri.fromFile(new File(imgFile));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, requestId);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String outputFilePath = null;
		// Cancelled or failed results are ignored, so a new paragraph exists only after a
		// successful result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_TEXT_INPUT:
				if (data != null) {
					String[] setups = { "Data", "Fontsize", "Sort" };
					final String[] setupValues = new String[setups.length];
					// A missing position extra gives -1, which adds a new text paragraph instead
					// of updating one.
					int position = data.getIntExtra("position", -1);
					setupValues[0] = data.getStringExtra("input_data");
					setupValues[2] = data.getStringExtra("sort");
					// Empty text is dropped, so neither an update nor an insert happens for it.
					if (setupValues[0] != null && !"".equals(setupValues[0])) {
						if (setupValues[0].length() > 0) {
							if (position >= 0) {
								updateParagraph(setups, setupValues, 1l,
										paragraphs.get(position).rank);

								paragraphs.get(position).texts[0] = setupValues[0];
								paragraphs.get(position).texts[2] = setupValues[2];

							} else {
								int itemSrno = insertParagraph(setups,
										setupValues, 1l);

								ListItem item = new ListItem();
								item.kind = (int) pagesSrno;
								item.rank = itemSrno;
								item.viewType = 1;
								item.texts[0] = setupValues[0];
								item.texts[2] = setupValues[2];
								item.sortKey = paragraphs.size() + 1;

								paragraphs.add(item);
							}
							NewPage.this.runOnUiThread(new Runnable() {
								public void run() {
									NewPage.this.adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}
				break;
			case REQUEST_IMAGE_PICK_REPLACE:
			case REQUEST_IMAGE_PICK:
				// For a picked image photoUri becomes the chosen content URI; a replacement is
				// resized into a new file, while a new image keeps the picked file's own path.
				if (data.getData() != null) {
					photoUri = data.getData();
					if (requestCode == REQUEST_IMAGE_PICK_REPLACE) {
						outputFilePath = WebAppUtils.resizeAndSaveImage(this,
								WebAppUtils.getDataColumnPath(this, photoUri));
					} else {
						outputFilePath = WebAppUtils.getDataColumnPath(this, photoUri);
					}
				}

			// The pick cases fall through to here. A path found above skips the resize, while
			// capture results resize the file the camera wrote to photoUri.
			case REQUEST_IMAGE_CAPTURE_REPLACE:
			case REQUEST_IMAGE_CAPTURE:
				if (outputFilePath == null) {
					outputFilePath = WebAppUtils.resizeAndSaveImage(this, photoUri.getPath());
				}
				if (photoUri != null) {
					String[] setups = { "Path", "Sort", "Width", "Height" };
					final String[] setupValues = new String[setups.length];
					setupValues[0] = outputFilePath;

					// The codes 15 and 16 (the replace requests) update the paragraph at
					// selectedIndex; 12 and 13 append a new image paragraph.
					if (requestCode > REQUEST_IMAGE_CAPTURE) {
						updateParagraph(setups, setupValues, 2l,
								paragraphs.get(selectedIndex).rank);
						paragraphs.get(selectedIndex).images[0] = setupValues[0];
						NewPage.this.runOnUiThread(new Runnable() {
							public void run() {
								NewPage.this.adapter.notifyDataSetChanged();
							}
						});
					} else {
						insertParagraph(setups, setupValues, 2l);
						ListItem item = new ListItem();
						item.viewType = 2;
						item.images[0] = setupValues[0];
						item.sortKey = paragraphs.size() + 1;

						paragraphs.add(item);
						NewPage.this.runOnUiThread(new Runnable() {

							public void run() {
								NewPage.this.adapter.notifyDataSetChanged();
							}
						});
					}
				}
				break;
			case REQUEST_YOUTUBE_REPLACE:
				// The new id is fetched and replaces the link row at selectedIndex once its
				// thumbnail has been saved.
				if (data != null) {
					fetchYoutubeThumbnail(
							data.getStringExtra("input_youtubeid"),
							selectedIndex);
				}
				break;
			case REQUEST_YOUTUBE_SEARCH:
				if (data != null) {
					fetchYoutubeThumbnail(
							data.getStringExtra("input_youtubeid"), -1);
				}
				break;
			}
		}
	}

	public void finishWithResult() {
		// The caller gets the page's srno back, including a srno created by insertPage in
		// onCreate.
		Intent intent = new Intent();
		intent.putExtra("pages_srno", pagesSrno);
		setResult(RESULT_OK, intent);
		finish();
	}

}
