/*
 * Builds the views of a wizard-style viewer: a splash page, plain pages with a background colour,
 * and a closing page of publisher details. Callers set the string values first, because each
 * create method reads the fields only when it runs. createLastView shows a row for each non-empty
 * value and collapses the rest. loadScaledBitmap decodes an image file and fits it, keeping its
 * aspect ratio, into an 80dp square for the splash page.
 */
package kr.co.belvano.web2app.wizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.WebAppUtils;

public class WizardPageFactory {
	private Context context;
	private String publisher, website, email, contactNo, share, message;
	private String splashImage;
	/**
	 * Only the exact, case-sensitive string "Y" turns the splash image on; null, "y" or any other
	 * value leaves the layout's own image.
	 */
	private String splashEnabled;
	/**
	 * Passed to Color.parseColor in createPageView, so it must be set to a colour string such as
	 * "#RRGGBB" first; an unknown colour string throws IllegalArgumentException there.
	 */
	private String backgroundColor;
	
	public WizardPageFactory(Context context) {
		this.context = context;
    }

	public void setPublisher(String s) {
		publisher = s;
	}
	
	public void setWebsite(String s) {
		website = s;
	}
	
	public void setEmail(String s) {
		email = s;
	}
	
	public void setContactNo(String s) {
		contactNo = s;
	}
	
	public void setShare(String s) {
		share = s;
	}
	
	public void setMessage(String s) {
		message = s;
	}
	
	public void setSplashImage(String s) {
		splashImage = s;
	}
	
	public void setSplashEnabled(String s) {
		splashEnabled = s;
	}
	
	public void setBackgroundColor(String s) {
		backgroundColor = s;
	}
	
    /**
     * Inflated with a null root, so the caller attaches the returned view to its own container.
     */
    public View createSplashView() {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = inflater.inflate(R.layout.ib_viewer_first, null);
        
        ImageView img = (ImageView)inflated.findViewById(R.id.ivSplash);
        if("Y".equals(splashEnabled)) {
        	img.setImageBitmap(loadScaledBitmap(splashImage));
        }
        return inflated;
    }
    
    /**
     * Each of the six rows is filled with its text when its value is non-null and non-empty;
     * otherwise the whole row is set to GONE, so it takes no space and the rows below move up.
     */
    public View createLastView() {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = inflater.inflate(R.layout.ib_viewer_last, null);
        
        LinearLayout layoutPublisher = (LinearLayout)inflated.findViewById(R.id.layoutPublisher);
        LinearLayout layoutWebsite = (LinearLayout)inflated.findViewById(R.id.layoutWebsite);
        LinearLayout layoutEmail = (LinearLayout)inflated.findViewById(R.id.layoutEmail);
        LinearLayout layoutContactNo = (LinearLayout)inflated.findViewById(R.id.layoutContactNo);
        LinearLayout layoutShare = (LinearLayout)inflated.findViewById(R.id.layoutShare);
        LinearLayout layoutMessage = (LinearLayout)inflated.findViewById(R.id.layoutMessage);
        TextView publisherText = (TextView)inflated.findViewById(R.id.tvPublisher);
        TextView websiteText = (TextView)inflated.findViewById(R.id.tvWebsite);
        TextView emailText = (TextView)inflated.findViewById(R.id.tvEmail);
        TextView contactNoText = (TextView)inflated.findViewById(R.id.tvContactNo);
        TextView shareText = (TextView)inflated.findViewById(R.id.tvShare);
        TextView messageText = (TextView)inflated.findViewById(R.id.tvMessage);
        
        if(publisher != null && !"".equals(publisher)) {
        	publisherText.setText(publisher);
        }else {
        	layoutPublisher.setVisibility(View.GONE);
        }
        if(website != null && !"".equals(website)) {
        	websiteText.setText(website);
        }else {
        	layoutWebsite.setVisibility(View.GONE);
        }
        if(email != null && !"".equals(email)) {
        	emailText.setText(email);
        }else {
        	layoutEmail.setVisibility(View.GONE);
        }
        if(contactNo != null && !"".equals(contactNo)) {
        	contactNoText.setText(contactNo);
        }else {
        	layoutContactNo.setVisibility(View.GONE);
        }
        if(share != null && !"".equals(share)) {
        	shareText.setText(share);
        }else {
        	layoutShare.setVisibility(View.GONE);
        }
        if(message != null && !"".equals(message)) {
        	messageText.setText(message);
        }else {
        	layoutMessage.setVisibility(View.GONE);
        }
        return inflated;
    }
    
    public View createPageView() {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = inflater.inflate(R.layout.ib_viewer_page, null);
        // The colour is parsed on every call, so a background colour changed with the setter
        // applies to pages created after the change.
        inflated.findViewById(R.id.layoutOut).setBackgroundColor(Color.parseColor(backgroundColor));
        return inflated;
    }
    
    public Bitmap loadScaledBitmap(String filename) {

		// The target box is 80dp on each side, turned into pixels for the device; at density 2.0
		// that is 160 by 160.
		int width = WebAppUtils.dpToPx(context, 80);
		int height = WebAppUtils.dpToPx(context, 80);
		
		Bitmap bitmap = WebAppUtils.decodeSampledFile(filename, width, height);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // fit the bitmap's aspect ratio into the target box
        int scaledWidth = width;
        // The bitmap's width is first fitted to the box, and its height follows by integer
        // division, which truncates. With a 160px box, a 400x300 bitmap gives 300*160/400 = 120,
        // which fits, so the result is 160x120.
        int scaledHeight = Math.round(bitmapHeight * width / bitmapWidth);

        // A tall bitmap overflows the box, so it is refitted by height. For example, 300x600 first
        // gives a height of 320; the width becomes 160*160/320 = 80 and the height 160.
        if (scaledHeight > height) {
            scaledWidth = Math.round(scaledWidth * height / scaledHeight);
            scaledHeight = height;
        }

        // The false filter argument scales with nearest-neighbour sampling rather than bilinear
        // filtering.
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
    }
}
