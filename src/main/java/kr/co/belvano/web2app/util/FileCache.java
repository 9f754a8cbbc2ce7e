/*
 * Picks a cache folder and creates it if needed. When external storage is mounted it uses a fixed
 * folder under Android/data, otherwise the app's internal cache directory. Each URL maps to a file
 * in that folder named by the URL's hash code, and clearCache deletes the folder's entries.
 */
package kr.co.belvano.web2app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    private File cacheDir;
    
    public FileCache(Context context){

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory()+ "/Android/data/", "BBMarket");
        } else {
        	cacheDir = context.getCacheDir();
        }
        
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }
     
    /**
     * Two URLs with equal hash codes share one file. A negative hash gives a name such as
     * "-12345".
     */
    public File getCacheFile(String url) {
        // Files are identified by the hash code of the url
        String filename=String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }
 
    /**
     * listFiles returns null if the folder cannot be read, and then nothing is deleted. Each
     * delete result is ignored, and a non-empty subfolder is not removed.
     */
    public void clearCache(){
        File[] files=cacheDir.listFiles();
        if(files!=null) {
        	for(File f:files) {
        		f.delete();
        	}
        }
    }

}
