package kr.co.belvano.web2app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import kr.co.belvano.web2app.util.CustomTextView;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Web2App extends Activity {
    private final int codeStatus;
    private final int codeUpload;

    private final int cancelCode;
    private final int cancelCode2;

    private static String timeOut = "600000";

    private static CustomTextView messageView;
    private static ProgressBar progressBar;
    private static CustomTextView statusView;
    private static AlertDialog dialog;
    private static kr.co.belvano.web2app.util.AlertDialogs dialogHelper;
    private PopupWindow popupWindow;

    private static kr.co.belvano.web2app.util.Web2AppDatabase database;
    private static kr.co.belvano.web2app.util.ServerRequestThread serviceHolder;
    private kr.co.belvano.web2app.users.UserSession userInfo;

    Handler handler;

    class StringPair {
        String[] values = new String[2];
    }

    class SortableEntry implements Comparable<Object> {
        String name;
        String value;
        int order;
        int count;
        String extra;

        public int compareTo(Object obj) {
            return compareOrder((SortableEntry)obj);
        }

        /**
         * Entries are ordered ascending by order, and equal values compare as 0.
         */
        public int compareOrder(SortableEntry entry) {
            return (this.order<entry.order) ? -1 : (this.order>entry.order) ? 1 : 0;
        }
    }

    class PageItem implements Comparable<Object> {
        String code;
        String caption;
        String label;
        int rank;
        int posX;
        int posY;
        int width;
        int height;
        String label2;

        public int compareTo(Object obj) {
            return compareRank((PageItem)obj);
        }

        /**
         * Items are ordered ascending by rank, and equal ranks compare as 0.
         */
        public int compareRank(PageItem obj) {
            return (this.rank<obj.rank) ? -1 : (this.rank>obj.rank) ? 1 : 0;
        }
    }

    class ContentItem implements Comparable<Object> {
        String appSrno;
        String name;
        String title;
        String icon;
        String color;
        int priority;
        int setupSrno;
        int contentsSrno;
        int size;

        public int compareTo(Object obj) {
            return compareOrder((ContentItem)obj);
        }

        /**
         * Items are ordered ascending by priority, and equal priorities compare as 0.
         */
        public int compareOrder(ContentItem obj) {
            return (this.priority<obj.priority) ? -1 : (this.priority>obj.priority) ? 1 : 0;
        }
    }

    class AppInfo implements Comparable<Object> {
        String[] fields = new String[22];

        public int compareTo(Object obj) {
            return compareByDate((AppInfo)obj);
        }

        // Newest first
        public int compareByDate(AppInfo obj) {
            // A value in fields[3] that is not in yyyyMMddHHmmss form leaves its date null, and
            // the compareTo call below then throws, so every sorted entry needs a parseable
            // timestamp.
            Date date1 = null;
            Date date2 = null;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            try {
                date1 = sdf.parse(this.fields[3]);
                date2 = sdf.parse(obj.fields[3]);
            } catch(java.text.ParseException ex) {
                ex.printStackTrace();
            }

            int compareResult = date1.compareTo(date2);

            // The result is inverted so that a later timestamp sorts before an earlier one.
            if (compareResult>0) {
                return -1;
            } else if(compareResult<0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static class AppListAdapter extends BaseAdapter {
        private List<AppInfo> items = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public AppListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.imageLoader = new ImageLoader(this.context);
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever replaceItems reorders or replaces
            // entries.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AppRowHolder holder;

            // Rows are recycled, so every view state set below is reset on each bind. Otherwise a
            // reused row would keep the previous item's visibility or icon.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_row, null);

                holder = new AppRowHolder();
                holder.optionLayout = (LinearLayout)convertView.findViewById(R.id.layoutOption);
                holder.icon = (ImageView)convertView.findViewById(R.id.ivIcon);
                holder.appNameView = (TextView)convertView.findViewById(R.id.tvAppName);
                holder.packageNameView = (TextView)convertView.findViewById(R.id.tvPackageName);
                holder.dateView = (TextView)convertView.findViewById(R.id.tvDate);
                holder.noEditView = (TextView)convertView.findViewById(R.id.tvNoEdit);
                holder.pay1View = (TextView)convertView.findViewById(R.id.tvPay1);
                holder.pay3View = (TextView)convertView.findViewById(R.id.tvPay3);

                convertView.setTag(holder);
            } else {
                holder = (AppRowHolder)convertView.getTag();
            }

            // Apply data
            holder.appNameView.setText(items.get(position).fields[1]);
            holder.appNameView.setSelected(true);

            // The version text must be non-null and at least two characters long, because its last
            // two characters are dropped. For example, "1200" is shown as "v12".
            if(!"".equals(items.get(position).fields[6])) {
                String buf = items.get(position).fields[2] + " (v" +
                        items.get(position).fields[6].substring(0, items.get(position).fields[6].length()-2) + ")";
                holder.packageNameView.setText(buf);
            } else {
                holder.packageNameView.setText(items.get(position).fields[2]);
            }

            Date date = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            try {
                date = sdf.parse(items.get(position).fields[3]);
            } catch(java.text.ParseException ex) {
                ex.printStackTrace();
            }

            if(date != null) {
                // This compares the language name as displayed in the current locale, so only a
                // device whose display name is exactly "English" gets the day-month format.
                if ("English".equals(Locale.getDefault().getDisplayLanguage())) {
                    sdf = new SimpleDateFormat("dd MMM HH:mm");
                    holder.dateView.setText(sdf.format(date));
                } else {
                    sdf = new SimpleDateFormat("MM-dd HH:mm");
                    holder.dateView.setText(sdf.format(date));
                }
            }

            // Every branch here sets an image, so a recycled row never shows the last item's icon.
            if(items.get(position).fields[4] != null && !"".equals(items.get(position).fields[4])) {
                // When fields[7] is "N", fields[4] is a server-relative path joined to the base
                // URL. Any other value treats it as a local file path.
                if(!"N".equals(items.get(position).fields[7])) {
                    // Local icon file
                    String path = items.get(position).fields[4];
                    File f = new File(path);
                    if(f.exists()) {
                        int orientation = WebAppUtils.getExifRotation(path);
                        Bitmap bitmap = WebAppUtils.rotateBitmap(loadThumbnail(path), orientation);
                        holder.icon.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmap = WebAppUtils.decodeSampledResource(
                                context.getResources(), R.drawable.ic_basic,
                                WebAppUtils.dpToPx(context, 48), WebAppUtils.dpToPx(context, 48));
                        holder.icon.setImageBitmap(bitmap);
                    }
                } else {
                    // Icon on the server
                    String imgPath = WebAppUtils.getBaseUrl(context) + items.get(position).fields[4];
                    imageLoader.displayImage(imgPath, holder.icon);
                }
            } else {
                Bitmap bitmap = WebAppUtils.decodeSampledResource(
                        context.getResources(), R.drawable.ic_basic,
                        WebAppUtils.dpToPx(context, 48), WebAppUtils.dpToPx(context, 48));
                holder.icon.setImageBitmap(bitmap);
            }

            if("N".equals(items.get(position).fields[7])) {
                holder.noEditView.setVisibility(View.VISIBLE);
                holder.noEditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExportDialog(position);
                    }
                });
            } else {
                holder.noEditView.setVisibility(View.GONE);
            }

            // Hide first, then reveal based on this item's flags. pay1 and the option row appear
            // if any of fields 8 to 10 is "Y", and pay3 appears only for fields[10].
            holder.optionLayout.setVisibility(View.GONE);
            holder.pay1View.setVisibility(View.GONE);
            holder.pay3View.setVisibility(View.GONE);

            if ("Y".equals(items.get(position).fields[9]) || "Y".equals(items.get(position).fields[8]) ||
                "Y".equals(items.get(position).fields[10])) {
                holder.pay1View.setVisibility(View.VISIBLE);
                holder.optionLayout.setVisibility(View.VISIBLE);
            }

            if ("Y".equals(items.get(position).fields[10])) {
                holder.pay3View.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        // Decodes the file and scales it to fit a 48dp square, keeping the aspect ratio
        public Bitmap loadThumbnail(String path) {
            int reqWidth = WebAppUtils.dpToPx(context, 48);
            int reqHeight = WebAppUtils.dpToPx(context, 48);

            String newPath = path;

            Bitmap ret = WebAppUtils.decodeSampledFile(newPath, reqWidth, reqHeight);

            // A decoded width of zero would make the division below throw.
            int width = ret.getWidth();
            int height = ret.getHeight();
            int newWidth = reqWidth;
            // Both divisions are integer divisions, so sizes are truncated before Math.round sees
            // them. With a 96px target, a 200x100 image gives 96x48. A 100x300 image first gives a
            // height of 288, so the branch below turns it into 32x96.
            int newHeight = Math.round(height * reqWidth / width);

            if(newHeight>reqHeight) {
                newWidth = Math.round(reqWidth * reqHeight / newHeight);
                newHeight = reqHeight;
            }

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(ret, newWidth, newHeight, false);

            return resizedBitmap;
        }

        /**
         * This writes the outer class's static message, status, progress and dialog fields. The
         * most recently opened dialog is the one those fields point to.
         */
        public void showExportDialog(final int position) {
            View popupView = null;

            final String title = context.getResources().getString(R.string.build_title3);
            final String buttonName1 = context.getResources().getString(R.string.build_start);
            final String buttonName2 = context.getResources().getString(R.string.cancel);

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.popup_restore, null);

            messageView = (CustomTextView) popupView.findViewById(R.id.tvMessage);
            statusView = (CustomTextView) popupView.findViewById(R.id.tvStatus);
            progressBar = (ProgressBar) popupView.findViewById(R.id.pbProgress);
            progressBar.setProgress(0);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(popupView);
            builder.setTitle(title);
            // Replaced in onShow so the dialog stays open after the click
            builder.setPositiveButton(buttonName1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNegativeButton(buttonName2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            // Back and outside touches do not close the dialog. Only the negative button dismisses
            // it.
            builder.setCancelable(false);
            dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface def) {
                    // Each click sends a new request, and nothing here stops repeated clicks.
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            progressBar.setProgress(10);

                            // The request goes to the service thread as message 501. Its obj is
                            // the parameter list, which carries the endpoint path, the nickname as
                            // app_code, fields[5] as app_srno, and the timeout string.
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("url", "/app/exportAppInfo.ax"));
                            params.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(context)));
                            params.add(new BasicNameValuePair("app_srno", items.get(position).fields[5]));
                            params.add(new BasicNameValuePair("time_out", timeOut));

                            Message m = Message.obtain();
                            m.what = 501;
                            m.obj = params;

                            serviceHolder.handler.sendMessage(m);

                        }
                    });
                }
            });
            dialog.show();
        }

        /**
         * The given entries are copied into the adapter's own list, so later changes to the
         * caller's list are not shown until this is called again. Passing the adapter's own list
         * would empty it, because clear runs before addAll.
         */
        public void replaceItems(List<AppInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        static class AppRowHolder {
            LinearLayout optionLayout;
            ImageView icon;
            TextView appNameView;
            TextView packageNameView;
            TextView dateView;
            TextView noEditView;
            TextView pay1View;
            TextView pay3View;
        }
    }
}
