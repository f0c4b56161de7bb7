/*
 * Picks which ad from an AdOptions list to show next, following the options' show logic: random,
 * round robin, sequential after failure, or waterfall with expiring failures. newInstance chooses
 * the strategy, and getNext and onFail run every strategy under one class-wide lock. The
 * round-robin, sequential and waterfall strategies keep their position in FileCacheUtils under a
 * key built from the request's unique key plus the identifier, so their state outlives individual
 * adapter instances. An empty ad list yields null from every strategy.
 */
package com.tortaza.sdk.ads.util;

import android.content.Context;

import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public abstract class AdAdapter<T extends Ad> {
	public static <T extends Ad> AdAdapter<T> newInstance(AdOptions<T> options, AdParameters params, Context context, String identifier){
		AdAdapter<T> adapter;
		// Any show logic other than RR, SEQ and WATERFLOW falls back to a random pick, which needs
		// neither params nor context.
		switch (options.getShowLogic()) {
		case RR:
			adapter = new RRAdapter<T>(options.getAds(), params, context, identifier);
			break;

		case SEQ:
			adapter = new SeqAdapter<T>(options.getAds(), params, context, identifier);
			break;
			
		case WATERFLOW:
			adapter = new WaterflowAdapter<T>(options.getAds(), params, context, identifier);
			break;
		default:
			adapter = new RandomAdapter<>(options.getAds(), identifier);
			break;
		}
		return adapter;
	}
		protected final String identifier;
		protected final List<T> ads;
		
		
	protected AdAdapter(List<T> ads, String identifier){
			// A null list becomes empty, and the list is wrapped read-only so strategies cannot
			// change it.
			this.ads = Collections.unmodifiableList(ads == null? new ArrayList<T>() : ads);
			this.identifier = identifier;
		} 
	public final T getNext(){
			// The lock is the class itself, so calls from all adapters of every strategy run one
			// at a time. This keeps each read-then-save of a cached position from interleaving
			// with another.
			synchronized (AdAdapter.class) {
				return getNextInternal();
			}
		}

	public final void onFail(T ad){
			synchronized (AdAdapter.class) {
				onFailInternal(ad);
			}
		}

	protected abstract T getNextInternal();

	protected abstract void onFailInternal(T ad);
	
	static class RandomAdapter<E extends Ad> extends AdAdapter<E>{
		
		private final Random random = new Random();
		
		protected RandomAdapter(List<E> ads, String identifier) {
			super(ads, identifier);
		}

		@Override
		public E getNextInternal() {
			
			// Picks uniformly at random; failures reported to this strategy change nothing.
			return ads.size() == 0? null : ads.get(random.nextInt(ads.size()));
		}

		@Override
		public void onFailInternal(E ad) {
			
		}
		
	}

	static class RRAdapter<E extends Ad> extends AdAdapter<E>{

		private final String key;
		private final Context context;


		public RRAdapter(List<E> ads, AdParameters params, Context context, String identifier) {
			super(ads, identifier);
			// Each identifier keeps its own rotation because the identifier is appended to the
			// parameter key.
			key = params.getUniqueKey(KEY) + identifier;
			this.context = context;
		}

		@Override
		public E getNextInternal() {
			E nextAd = null;
			if(ads.size() == 0){
				nextAd = null;
			} else {
				// Advances past the cached last-shown ad, matched by name and key. If that ad was
				// the last entry or is no longer listed, it wraps to the first, so [A, B, C] after
				// B gives C and after C gives A. The pick is saved, so every call advances.
				E lastAd = getLastAd();
				if (lastAd != null) {
					Iterator<E> iterator = ads.iterator();
					while (iterator.hasNext()) {
						Ad ad = iterator.next();
						if(ad.equalsByNameAndKey(lastAd)){
	                		 if(iterator.hasNext()){
	                			 nextAd = iterator.next();
	                		 }
	                		 break;
	                	}
					}
				}
				nextAd = nextAd == null? ads.get(0) : nextAd;
				
				saveLastAd(nextAd);
			}
			return nextAd;
		}

		private static final String KEY = "RRAdapter.KEY";

		private E getLastAd(){
			return (E) FileCacheUtils.get(key, context);
			
		}

		private void saveLastAd(E ad){
			FileCacheUtils.put(ad, key, context);
		}

		@Override
		public void onFailInternal(E ad) {
	
		}

		
	}

	static class SeqAdapter<E extends Ad> extends AdAdapter<E>{

		private static final String KEY_FAILED = "AdAdapter.KEY_FAILED";
		private final String keyFailed;
		private final Context context;

		protected SeqAdapter(List<E> ads, AdParameters params, Context context, String identifier) {
			super(ads, identifier);
			this.keyFailed = params.getUniqueKey(KEY_FAILED) + identifier;
			this.context = context.getApplicationContext();
		}

		 /**
		  * Nothing is saved here, so the same ad repeats until onFail records it, and then the one
		  * after it is returned. With [A, B, C], A repeats until A fails, then B; after C fails it
		  * wraps to A.
		  */
		 public E getNextInternal() {
			E nextAd = null;
			if(ads.size() == 0){
				nextAd = null;
			} else {
				E lastAd = getLastFailedAd();
				if (lastAd != null) {
					Iterator<E> iterator = ads.iterator();
					while (iterator.hasNext()) {
						Ad ad = iterator.next();
						if(ad.equalsByNameAndKey(lastAd)){
	                		 if(iterator.hasNext()){
	                			 nextAd = iterator.next();
	                		 }
	                		 break;
	                	}
					}
				}
				nextAd = nextAd == null? ads.get(0) : nextAd;
			}
			return nextAd;
		}

		private E getLastFailedAd(){
			return (E) FileCacheUtils.get(keyFailed, context);
		}

		@Override
		public void onFailInternal(E ad) {
			// Records the failed ad; getNext then returns the entry after it.
			FileCacheUtils.put(ad, keyFailed, context);
		}

	}

	static class WaterflowAdapter<E extends Ad> extends AdAdapter<E>{

		private static final String KEY_FAILED = "WaterflowAdapter.KEY_FAILED";
		/**
		 * Five minutes in milliseconds.
		 */
		private static final long EXPIRE_TIME = 1000 * 60 * 5;
		
		private final String keyFailed;
		private final String keyFailedTime;
		private final Context context;

		protected WaterflowAdapter(List<E> ads, AdParameters params, Context context, String identifier) {
			super(ads, identifier);
			this.keyFailed = params.getUniqueKey(KEY_FAILED) + identifier;
			this.keyFailedTime = params.getUniqueKey(KEY_FAILED + "time") + identifier;
			this.context = context;
		}

		@Override
		protected E getNextInternal() {
			E nextAd = null;
			if(ads.size() == 0){
				nextAd = null;
			} else {
				// Steps through ads like the sequential strategy, except that a recorded failure
				// only counts within EXPIRE_TIME. After that it restarts from the first ad.
				E lastAd = getLastFailedAd();
				if (lastAd != null) {
					Iterator<E> iterator = ads.iterator();
					while (iterator.hasNext()) {
						Ad ad = iterator.next();
						if(ad.equalsByNameAndKey(lastAd)){
	                		 if(iterator.hasNext()){
	                			 nextAd = iterator.next();
	                		 }
	                		 break;
	                	}
					}
				}
				nextAd = nextAd == null? ads.get(0) : nextAd;
			}
			return nextAd;
		}
		
		private E getLastFailedAd(){
			Long failedTime = (Long) FileCacheUtils.get(keyFailedTime, context);
			// A missing timestamp or one older than 300000 ms discards the failure. For example, a
			// failure at t read at t + 301000 gives 301000 > 300000 and returns null.
			if(failedTime == null || System.currentTimeMillis() - failedTime.longValue() > EXPIRE_TIME){
				return null;
			} else {
				return (E) FileCacheUtils.get(keyFailed, context);
			}
		}

		@Override
		protected void onFailInternal(E ad) {
			FileCacheUtils.put(ad, keyFailed, context);
			// The failure time is stored under its own key beside the failed ad, and both are
			// derived from this adapter's params and identifier.
			FileCacheUtils.put(System.currentTimeMillis(), keyFailedTime, context);
		}

	
	}

}
