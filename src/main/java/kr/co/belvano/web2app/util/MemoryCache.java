/*
 * Holds decoded bitmaps by key and keeps their total byte size under a limit, a quarter of the
 * maximum heap by default. put updates the running total and then evicts the least recently used
 * entries until the total fits.
 */
package kr.co.belvano.web2app.util;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

	private static final String TAG = "MemoryCache";
	
	private long currentSize = 0;
	private long sizeLimit = 1000000;
	
	/**
	 * The true argument orders iteration from least to most recently accessed, so trimToSize
	 * evicts from the stalest end.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

	//use 25% of available heap size
	public MemoryCache() {
		setSizeLimit(Runtime.getRuntime().maxMemory() / 4);
	}

	public void setSizeLimit(long new_limit) {
		sizeLimit = new_limit;
	}

	public Bitmap get(String item_key) {
		Bitmap item = null;

		try {
			if (!cache.containsKey(item_key)) {
				return null;
			}

			item = cache.get(item_key);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return item;
	}

	public void put(String item_key, Bitmap item) {
		try {
			if (cache.containsKey(item_key)) {
				currentSize -= sizeOf(cache.get(item_key));
			}
			
			cache.put(item_key, item);
			currentSize += sizeOf(item);
			
			trimToSize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void trimToSize() {
		if (currentSize > sizeLimit) {
			Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Bitmap> entry = iter.next();
				
				currentSize -= sizeOf(entry.getValue());
				iter.remove();
				
				if (currentSize <= sizeLimit) {
					break;
				}
			}
		}
	}

	public void clear() {
		try {
			cache.clear();
			
			currentSize = 0;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	long sizeOf(Bitmap item) {
		if (item == null) {
			return 0;
		}
		
		// Bytes per row times rows: a 100x100 ARGB_8888 bitmap has 400-byte rows, so 400 * 100 =
		// 40000 bytes.
		return item.getRowBytes() * item.getHeight();
	}
}
