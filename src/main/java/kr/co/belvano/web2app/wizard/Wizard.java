/*
 * Hosts the three-page editing flow for one app record, identified by the app_srno intent extra.
 * onCreate builds the pager and tab indicator, and each page fragment receives the app serial
 * number and pay_user. The back key, the up item and the back button all route to confirmExit. It
 * reads the app names from the database, shows a confirmation, and finishes with RESULT_OK once
 * confirmed. preview opens Splash only when the current contents have setup rows.
 */
package kr.co.belvano.web2app.wizard;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.preview.Splash;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ViewReleaser;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.util.Web2AppDatabase;

public class Wizard extends FragmentActivity {

    private ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;

    /**
     * Static, so it is shared by every instance. onCreate fills it before setupViews creates the
     * adapter that reads it by index.
     */
    private static String[] TITLES = new String[3];

    private Web2AppDatabase databaseHelper;

    private AlertDialogs dialogHelper;

    private long appSrno = 0; // 선택한 앱의 일련번호
    
    /**
     * Passed unchanged to every page fragment; null when the intent lacks the extra.
     */
    private String payUser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, or Android throws.
        if(WebAppUtils.isJellyBeanOrLater()) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        } else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.wizard);
        TITLES[0] = getResources().getString(R.string.app_setting);
        TITLES[1] = getResources().getString(R.string.app_contents);
        TITLES[2] = getResources().getString(R.string.app_publisher);

        databaseHelper = new Web2AppDatabase(this);
        dialogHelper = new AlertDialogs(this);

        setupViews();

        // 선택한 앱의 정보를 읽는다.
        Intent i = getIntent();

        // 0 is also the default when no app_srno extra was sent.
        appSrno = i.getLongExtra("app_srno", 0);
        payUser = i.getStringExtra("pay_user");
        WebAppUtils.logInfo("", "rowId = " + String.valueOf(appSrno));

        // The dialog's listener leads to confirmExit. If no App row matches, confirmExit shows
        // error_message2 before finishing.
        if (appSrno == 0) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmExit();
                }
            };
            dialogHelper.showTwoButtonAlert(null, getResources().getString(R.string.error_message11), null, null, listener);

        }

        WebAppUtils.logInfo("", "Wizard onCreate");
    }

    @Override
    protected void onResume() {

        super.onResume();
        WebAppUtils.logInfo("", "Wizard onResume");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consumes the back key, so the activity closes only through the dialog in
            // confirmExit.
            case KeyEvent.KEYCODE_BACK:
                // confirm for exit
                confirmExit();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears drawables and child views of the whole window after destruction.
        ViewReleaser.releaseView(getWindow().getDecorView());
        System.gc();

        WebAppUtils.logInfo("", "Wizard onDestory");
    }

    /**
     * * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(0, R.id.preview, 0, R.string.preview);
        menuItem.setIcon(R.drawable.ic_preview_23);
        if(WebAppUtils.isJellyBeanOrLater()) {
            // Item 101 is a second preview entry shown in the action bar; onOptionsItemSelected
            // treats it like R.id.preview.
            menuItem = menu.add(0, 101, 1, getResources().getString(R.string.main_menu3));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.ic_preview_dis);

            // Non-null here because onCreate requested FEATURE_ACTION_BAR under the same check.
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(R.drawable.ic_edit_dis);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            // actionBar로 처리한다.
        }
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here.
        switch (item.getItemId()) {
            case 101:
            case R.id.preview:
                preview();
                return true;
            case android.R.id.home:
                confirmExit();
                break;
            default:

        }
        return true;
    }

    public void setupViews() {
        LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.layoutTitle);
        // The in-layout title bar stands in for the action bar on platforms where onCreate
        // requested no title.
        if(!WebAppUtils.isJellyBeanOrLater()) {
            layoutTitle.setVisibility(View.VISIBLE);
        } else {
            layoutTitle.setVisibility(View.GONE);
        }

        ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        ImageButton ibPreview = (ImageButton) findViewById(R.id.ibPreview);
        ibPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview();
            }
        });

        // Must come after setContentView so the pager view exists.
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.attachPager(pager);
    }

    /**
     * Opens the database for a single query and closes it afterwards. contents_srno comes from
     * WebAppUtils.getContentsSrno, and Splash receives only app_srno.
     */
    public void preview() {
        databaseHelper.open();
        String query = "Select setup_value, setup_order From Contents_Setup Where app_srno = " + appSrno + " and contents_srno = " + WebAppUtils.getContentsSrno(Wizard.this);
        Cursor cursor = databaseHelper.rawAppQuery(query);
        // At least one Contents_Setup row for the current contents means there is something to
        // preview.
        if (cursor.getCount() > 0) {
            Intent intent = new Intent(Wizard.this, Splash.class);
            intent.putExtra("app_srno", appSrno);
            startActivity(intent);

        } else {
            // 설정해 놓은 메뉴가 업습니다.
            WebAppUtils.showToast(Wizard.this, getResources().getString(R.string.alert_nomenudata));
        }
        cursor.close();
        databaseHelper.close();

    }

    /**
     * Picks the dialog message by what is missing, checking app_name first and then app_eng_name;
     * an empty string counts as missing. Whichever message is shown, confirming finishes the
     * activity.
     */
    public void confirmExit() {

        databaseHelper.open();

        String query = "Select app_name, app_eng_name From App Where app_srno = " + appSrno;
        Cursor cursor = databaseHelper.rawAppQuery(query);
        String appName = null;
        String appEngName = null;
        if (cursor.getCount() > 0) {

            // A new cursor starts before the first row, so it must be moved there before reading.
            // Only the first row is used.
            cursor.moveToFirst();
            appName = cursor.getString(0);
            appEngName = cursor.getString(1);

        }

        cursor.close();
        databaseHelper.close();

        // 확인 창을 보여주어서 확인한다.
        String message = null;

        if (appName == null || "".equals(appName)) {
            // app name is missing
            message = getResources().getString(R.string.error_message2);
        } else if (appEngName == null || "".equals(appEngName)) {
            // English app name is missing
            message = getResources().getString(R.string.error_message3);
        } else {
            message = getResources().getString(R.string.alert_finish_wizard);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // The intent carries no data; the caller only sees RESULT_OK.
                setResult(RESULT_OK, intent);
                // finish wizard
                finish();

            }
        };

        dialogHelper.showTwoButtonAlert(null, message, null, null, listener);

    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for off-screen pages, so getItem can run
     * again for a page. Each call builds a fresh WizardFragment from the activity's current
     * fields.
     */
    class WizardPagerAdapter extends FragmentStatePagerAdapter {

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // position % TITLES.length keeps the index in range. With 3 titles and getCount 3, it
            // always equals position.
            return WizardFragment.newInstance(position,
                    TITLES[position % TITLES.length], appSrno, payUser);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Wizard.TITLES[position % Wizard.TITLES.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return Wizard.TITLES.length;

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping
            // existing fragments, which refreshPager relies on.
            return POSITION_NONE;
        }

    }

    public void refreshPager() {
        WebAppUtils.logInfo("", "RefreshPager");
        pagerAdapter.notifyDataSetChanged();
    }

}
