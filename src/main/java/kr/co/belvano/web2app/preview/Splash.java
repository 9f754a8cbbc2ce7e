/*
 * Splash screen activity that reads the app's serial number and local flag from the launching
 * intent and loads setup values and the app name from the local database. It applies the
 * background colour, an optional title and an optional splash image sized to the screen. When the
 * splash is enabled it waits three seconds before opening IbWebViewer with the same extras;
 * otherwise it opens the viewer at once. Either way it finishes itself, and the back key cancels a
 * pending launch.
 */
package kr.co.belvano.web2app.preview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;

public class Splash extends Activity {
    private ImageView imageView;

    private Web2AppDatabase dbHelper;
    /**
     * Both values come from the launching intent and are passed on unchanged to IbWebViewer.
     */
    private long appSrno;
    private String localFlag;
    private Handler handler;
    /**
     * Set only by startTimer, and kept so that onKeyDown can remove it from the handler.
     */
    private Runnable timerTask;

    public Splash() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.ib_viewer_splash);

        Intent intent = getIntent();
        // Defaults to 0 when the launching intent has no app_srno extra.
        appSrno = intent.getLongExtra("app_srno", 0);
        localFlag = intent.getStringExtra("is_local");

        handler = new Handler();

        dbHelper = new Web2AppDatabase(this);

        // Must be open before the getSetupValue calls below; it is closed again once the app name
        // has been read.
        dbHelper.open();

        String splash = getSetupValue("SPLASH");
        String useYN = getSetupValue("SPLASH_USE");
        String displayTitle = getSetupValue("DISPLAY_TITLE");
        String displayTitleColor = getSetupValue("TITLE_COLOR");
        String backgroundColor = getSetupValue("BACKGROUND_COLOR");

        RelativeLayout layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        // The stored value must be a colour string that Color.parseColor accepts, such as #RRGGBB.
        layoutMain.setBackgroundColor(Color.parseColor(backgroundColor));

        String appTitle = "";
        String strSql = "Select app_name, app_eng_name, app_icon From App Where app_srno = " + appSrno;
        WebAppUtils.logInfo("", "strSql: " + strSql);
        Cursor cursor = dbHelper.rawAppQuery(strSql);

        // Only the first row's app_name (column 0) is used; the title stays empty when no App row
        // matches.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            appTitle = cursor.getString(0);
        }

        cursor.close();

        dbHelper.close();

        TextView tvTitle = findViewById(R.id.tvTitle);
        // The title is shown only when the setting is exactly "Y"; any other value, including an
        // empty one, hides it.
        if ("Y".equals(displayTitle)) {
            tvTitle.setTextColor(Color.parseColor(displayTitleColor));
            tvTitle.setText(appTitle);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if ("Y".equals(useYN)) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            imageView = (ImageView)findViewById(R.id.ivImage);

            // A missing path or file leaves the image empty, but the three-second timer still
            // starts.
            if (splash == null || "".equals(splash) || !(new File(splash)).exists()) {
                imageView.setImageBitmap(null);
            } else {
                int reqWidth;
                int reqHeight;

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // The rotation is read from the file's EXIF data and applied only after the bitmap
                // has been decoded.
                int angle = WebAppUtils.getExifRotation(splash);

                int imageWidth = WebAppUtils.getImageWidth(splash);
                int imageHeight = WebAppUtils.getImageHeight(splash);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                // Fit the splash image inside the screen, keeping its aspect ratio
                if (imageWidth > screenWidth) {
                    reqWidth = screenWidth;
                    reqHeight = (reqWidth * imageHeight) / imageWidth;

                    if (reqHeight > screenHeight) {
                        reqHeight = screenHeight;
                        reqWidth = (reqHeight * imageWidth) / imageHeight;
                    }
                } else {
                    if (imageHeight > screenHeight) {
                        reqHeight = screenHeight;
                        reqWidth = (reqHeight * imageWidth) / imageHeight;

                        if (reqWidth > screenWidth) {
                            reqWidth = screenWidth;
                            reqHeight = (reqWidth * imageHeight) / imageWidth;
                        }
                    } else {
                        // Example: on a 1080x1920 screen with a 540x1200 image, the width is first
                        // set to 1080, so the height is 1080*1200/540 = 2400. That exceeds 1920,
                        // so the height becomes 1920 and the width 1920*540/1200 = 864.
                        reqWidth = screenWidth;
                        reqHeight = (reqWidth * imageHeight) / imageWidth;

                        if (reqHeight > screenHeight) {
                            reqHeight = screenHeight;
                            reqWidth = (reqHeight * imageWidth) / imageHeight;
                        }
                    }
                }

                // The computed size is passed as the target for a sampled decode. It is based on
                // the unrotated image width and height.
                Bitmap bmpImage = WebAppUtils.decodeSampledFile(splash, reqWidth, reqHeight);

                bmpImage = WebAppUtils.rotateBitmap(bmpImage, angle);

                imageView.setImageBitmap(bmpImage);
            }
            startTimer(3);
        } else {
            // With the splash disabled, the viewer opens immediately with the same extras.
            Intent webIntent = new Intent(Splash.this, IbWebViewer.class);
            webIntent.putExtra("app_srno", appSrno);
            webIntent.putExtra("is_local", localFlag);
            startActivity(webIntent);

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Removing the pending runnable stops the delayed launch from opening the viewer after
        // this activity has closed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacks(timerTask);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts a one-shot launch of the viewer after sec seconds, converted to milliseconds for
     * postDelayed.
     */
    private void startTimer(long sec) {
        timerTask = new Runnable() {
            @Override
            public void run() {
                Intent webIntent = new Intent(Splash.this, IbWebViewer.class);
                webIntent.putExtra("app_srno", appSrno);
                webIntent.putExtra("is_local", localFlag);
                startActivity(webIntent);

                // Finishing here keeps the splash out of the back stack, so pressing back in the
                // viewer does not return to it.
                finish();

                WebAppUtils.logInfo("", "timerAction");
            }
        };
        handler.postDelayed(timerTask, sec * 1000);
    }

    /**
     * Returns the first setup_value stored for this app under the given name, or an empty string
     * when there is none. It needs dbHelper to be open.
     */
    public String getSetupValue(String settingName) {
        String strValue = "";

        String strSql = "Select setup_value From App_Setup Where app_srno = " + appSrno + " and setup_name = '" + settingName + "'";

        Cursor cursor = dbHelper.rawAppSettingQuery(strSql);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            strValue = cursor.getString(0);
        }

        return strValue;
    }
}
