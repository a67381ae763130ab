/*
 * Keeps bitmaps in a memory LRU cache keyed by string, and tracks which URLs are downloading and
 * how often each has failed. getInstance hands out one lazily made shared instance. The
 * constructor is public, so other instances hold separate caches.
 */
package com.brirovik.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCache {

	private static ImageCache mImageDownloader;
	/**缓存图片的内存*/
	private LruCache<String, Bitmap> mMemoryCache;
	
	/** 下载失败数据处理*/
	private int chance = 3;
	/** 下载失败的图片*/
	private HashMap<String,Integer> downloadFailureMap;
	/** 下载中的图片Url*/
	private List<String> mDownloadingUrls;
	
	public static ImageCache getInstance(){
		if(mImageDownloader == null){
			mImageDownloader = new ImageCache();
		}
		return mImageDownloader;
	}
	
	public ImageCache(){
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The limit is an eighth of the heap ceiling in bytes, matching sizeOf, which also counts
		// bytes; for example, a 64 MB heap gives an 8 MB cache.
		int mCacheSize = maxMemory/8;
		Log.e("头像图片缓存大小", mCacheSize+"");
		mDownloadingUrls = new ArrayList<String>();
		downloadFailureMap = new HashMap<String,Integer>();
		
		mMemoryCache = new LruCache<String, Bitmap>(mCacheSize){
			@Override
			protected int sizeOf(String key, Bitmap value) {
				Log.e(key+"图片大小", value.getRowBytes()*value.getHeight()+"");
				// The size is row bytes times height: a 100x100 ARGB_8888 bitmap has 400 row
				// bytes, so it counts as 40000.
				return value.getRowBytes()*value.getHeight();
			}
		};
	}
	
	public void save(String key,Bitmap bitmap){
		mMemoryCache.put(key,bitmap);
	}
	
	public Bitmap getBitmap(String key){
		return mMemoryCache.get(key);
	}
	
	/**
	 * 
	 * @Description：判断图片是否正在下载中
	 * @return
	 * Boolean
	 * @param url
	 */
	public Boolean isDownloading(String url){
		if(mDownloadingUrls.contains(url)){
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @Description：记录图片下载失败，三次后放弃
	 * @param url
	 * void
	 */
	public void recordDownloadFailure(String url){
		// Failures one to three each raise the count and drop the URL from the downloading list. A
		// fourth failure finds the count at chance and changes nothing, so the URL stays listed
		// and isDownloading keeps returning true.
		if(downloadFailureMap.containsKey(url)){
			int value = downloadFailureMap.get(url);
			if(value < chance){
				downloadFailureMap.put(url, value+1);
				mDownloadingUrls.remove(url);
			}
		}else{
			downloadFailureMap.put(url, 1);
			mDownloadingUrls.remove(url);
		}
	}
	
	
	public void addDownloadingUrl(String url){
		// Duplicates are allowed, and each failure removes only one occurrence.
		mDownloadingUrls.add(url);
	}
}
