/*
 * Loads remote images into ImageViews off the UI thread, with a memory cache and a file cache.
 * displayImage shows a bitmap already in memory; otherwise it shows a placeholder and queues a
 * task on a five-thread pool. The task takes the image from the file cache or downloads it there,
 * decodes a downsampled bitmap, stores it in memory and posts a display step to the Handler.
 * imageViews records the latest URL asked of each view, and the worker and display step both drop
 * their result once a view has been given another URL.
 */
package kr.co.belvano.web2app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.belvano.web2app.R;

public class ImageLoader {
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    /**
     * Weak keys let views be collected; each value is the last URL requested for that view and is
     * what isViewReused compares against.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    /**
     * Created on the thread that constructs the loader, so that thread must have a Looper, and
     * display steps run there.
     */
    Handler handler = new Handler(); //handler to display images in UI thread
    final int placeholderId;

    public ImageLoader(Context context){

		placeholderId = R.drawable.box;
		
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

	public void displayImage(String link, ImageView imageView) {
		// Recorded before the lookup, so a task still queued for this view's previous URL sees the
		// change and discards its result.
		imageViews.put(imageView, link);
		Bitmap bitmap = memoryCache.get(link);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			queuePhoto(link, imageView);
			imageView.setImageResource(placeholderId);
		}
	}

    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad p=new PhotoToLoad(url, imageView);
        executor.submit(new PhotosLoader(p));
    }

    /**
     * Runs on worker threads and blocks: it tries the cache file first, then downloads straight
     * into that file and decodes from it, so a later call finds the image on disk.
     */
    public Bitmap getBitmap(String link) 
	{
		File cacheItem = fileCache.getCacheFile(link);

		Bitmap bitmap = decodeFile(cacheItem);

		if (bitmap == null) {
			
			try {
				HttpURLConnection conn = (HttpURLConnection)(new URL(link)).openConnection(); 
				conn.setConnectTimeout(30000); 
				conn.setReadTimeout(30000); 
				conn.setInstanceFollowRedirects(true); 
				
				InputStream is = conn.getInputStream(); 
				OutputStream os = new FileOutputStream(cacheItem);

				WebAppUtils.copyStream(is, os);
				
				os.close();
				conn.disconnect();
				
				bitmap = decodeFile(cacheItem);
			} catch (Throwable ex) {
				ex.printStackTrace();

				// On OutOfMemoryError the memory cache is emptied to free bitmaps; any failure
				// returns null, which is then shown as the placeholder.
				if (ex instanceof OutOfMemoryError) {
					memoryCache.clear();
				}
				bitmap = null;
			}
		}
		
        return bitmap;
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f)
	{
    	try {
    		/* Decode image size. */
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// This first pass reads only the dimensions into options and allocates no pixels.
    		options.inJustDecodeBounds = true;
    		FileInputStream stream = new FileInputStream(f);
    		BitmapFactory.decodeStream(stream, null, options);
    		stream.close();

    		/* The new size we want to scale to */
    		final int REQUIRED_SIZE = 70;

    		/* Find the correct scale value. It should be the power of 2. */
    		int width_tmp = options.outWidth, height_tmp = options.outHeight;
    		int scale = 1;
    		while (true) {
    			// Halves while both halves stay at least 70: a 1000x600 image goes to 500x300,
    			// 250x150 and 125x75, then stops because 62 < 70, giving scale 8.
    			if ((width_tmp / 2 < REQUIRED_SIZE) || (height_tmp / 2 < REQUIRED_SIZE)) {
    				break;
    			}
    			width_tmp /= 2;
    			height_tmp /= 2;
    			scale *= 2;
    		}

    		/* Decode with inSampleSize */
    		BitmapFactory.Options options2 = new BitmapFactory.Options();
    		options2.inSampleSize = scale;
    		
    		FileInputStream is = new FileInputStream(f);
    		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options2);
    		
            is.close();
    		
            return bitmap;
		} catch (FileNotFoundException e) {
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
		return null;
    }

    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        
        public PhotoToLoad(String u, ImageView i) {
            url = u; 
            imageView = i;
        }
    }
    
    class PhotosLoader implements Runnable
    {
        PhotoToLoad photoToLoad;
        
        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }
        
        @Override
        public void run()
        {
        	try {
	            // Checked before the download to skip work for a view already rebound, and again
	            // after it because the view may have changed meanwhile; the bitmap is cached
	            // either way.
	            if (isViewReused(photoToLoad))
	                return;
	            
	            Bitmap bmp = getBitmap(photoToLoad.url);
	            memoryCache.put(photoToLoad.url, bmp);
	            if (isViewReused(photoToLoad))
	                return;
	            
	            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
	            handler.post(bd);
        	} catch (Throwable e) {
        		e.printStackTrace();
  			}
        }
    }

    boolean isViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        // No entry, or an entry with a different URL, both count as reused, so the result is
        // dropped.
        if (tag == null || !tag.equals(photoToLoad.url)) {
        	return true;
        }
        
        return false;
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        
        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            bitmap = b; 
            photoToLoad = p;
        }
        
        public void run()
        {
            // Checked again on the Handler thread because displayImage may have rebound the view
            // after the post.
            if (isViewReused(photoToLoad))
                return;
            
            if (bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
            } else {
                photoToLoad.imageView.setImageResource(placeholderId);
            }
        }
    }

    /**
     * Clears both caches; views keep the bitmaps they already show, and imageViews is left as it
     * is.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clearCache();
    }

}
