/*
 * Fills views from map coordinates in the background: a Geocoder lookup turns a LatLng into a
 * short address string, and a map thumbnail URL is built for an ImageView and handed to
 * PicassoUtils. Each loader tags its view with the requested position and applies its result only
 * if the tag still matches. A view reused for another position therefore keeps the newer request.
 * Results are memoized in two static LRU caches keyed by LatLng.
 */
package com.bratanor.utils;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class AddressUtils {

	/**
	 * Each cache holds up to 1000 entries, since LruCache counts every entry as size 1 by default.
	 * mAddressCache stores resolved addresses and mLatLngCache stores thumbnail URLs.
	 */
	private static LruCache<LatLng,String> mAddressCache = new LruCache<LatLng,String>(1000);
    private static LruCache<LatLng,String> mLatLngCache = new LruCache<LatLng,String>(1000);

    public static void addressToTextViewLoader(TextView textView, LatLng location){
        String address = mAddressCache.get(location);
        // A cache miss returns null. Lookups run on SERIAL_EXECUTOR, one geocoding request at a
        // time.
        if(TextUtils.isEmpty(address))
            new AddressToTextViewLoaderAsync(textView, location).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            textView.setText(address);
	}

    public static class LatLngToImageUrlLoader extends AsyncTask <Void,Void,String> {
        private final static String TAG = AddressToTextViewLoaderAsync.class.getSimpleName();
        LatLng mPosition;
        Point mImageViewSize;
        WeakReference<ImageView> mStaticMapViewWR;

        public LatLngToImageUrlLoader(ImageView imageView, LatLng position){
            imageView.setTag(position);
            // Measuring with UNSPECIFIED yields the view's natural size, which sets the requested
            // thumbnail width and height.
            imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mImageViewSize = new Point(imageView.getMeasuredWidth(),imageView.getMeasuredHeight());
            mStaticMapViewWR = new WeakReference<ImageView>(imageView);
            mPosition = position;
        }
        @Override
        protected String doInBackground(Void... params) {
            String url = mLatLngCache.get(mPosition);
            // The URL cache is keyed by position only, so a repeat request for the same LatLng
            // reuses the first size built.
            if(TextUtils.isEmpty(url)) {
                url = MapUtils.getGoogleMapThumbnailUrl(mPosition, mImageViewSize.x, mImageViewSize.y);
                mLatLngCache.put(mPosition, url);
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            ImageView imageView = mStaticMapViewWR.get();
            LatLng latLng = imageView != null ? (LatLng)(imageView.getTag()) : null;
            // if the request no longer exists or has been overridden
            boolean dontCare = TextUtils.isEmpty(url) || imageView == null || !mPosition.equals(latLng);
            if(!dontCare){
                PicassoUtils.load(imageView.getContext(),url,imageView,null,R.drawable.no_fb_img,true);
            }
        }
    }

	private static class AddressToTextViewLoaderAsync extends AsyncTask<Void, Void, String> {
		private final static String TAG = "AddressUtils$AddressToTextViewLoaderAsync"; 
		LatLng mLocation;
		WeakReference<TextView> mTextViewWR;
		private final static String UNKNOWN_LOCATION = "Unknown Location";

		public AddressToTextViewLoaderAsync(TextView itemTitle, LatLng location){
			itemTitle.setTag(location);
			mTextViewWR = new WeakReference<TextView>(itemTitle);
			mLocation = location;
		}

		@Override
		protected String doInBackground(Void... params) {

			Context context = SRApplication
					.getInstance();
			String address = null;
			if (NetworkUtils.hasConnectivity(context)) {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				List<Address> list;
				try {
					// Asks for at most one result. Only a non-empty result list is cached, so a
					// later call retries lookups that found nothing.
					list = geocoder.getFromLocation(mLocation.latitude, mLocation.longitude, 1);
					if (!CollectionUtils.isEmpty(list)) {
						address = resolveAddressStringFromAddress(list.get(0));
                        mAddressCache.put(mLocation, address);
					}
				} catch (IOException e) {
					LogUtils.e(TAG, LogUtils.TAG_LOAD_LOCATION, e);
				}
			}
			// No connectivity, no match or an IOException all end here, showing the fallback text
			// without caching it.
			if (TextUtils.isEmpty(address))
				address = UNKNOWN_LOCATION;
			return address;
		}
				
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			TextView tv = mTextViewWR.get();
            if(tv!= null && mLocation.equals(tv.getTag()))
			    tv.setText(result);
		}
        
	}

	/**
	 * Joins locality, thoroughfare and sub-thoroughfare, each followed by a space, e.g.
	 * "Springfield Elm Street 12 " with a trailing space. If all three are empty, the first
	 * address line is used instead.
	 */
	public static String resolveAddressStringFromAddress(Address address) {
		StringBuilder builder = new StringBuilder();
		String locality = address.getLocality();
		if (!TextUtils.isEmpty(locality))
			builder.append(locality + " ");
		String thoroughfare = address.getThoroughfare();
		if (!TextUtils.isEmpty(thoroughfare))
			builder.append(thoroughfare + " ");
		String subThoroughfare = address.getSubThoroughfare();
		if (!TextUtils.isEmpty(subThoroughfare))
			builder.append(subThoroughfare + " ");
		if (TextUtils.isEmpty(builder))
			builder.append(address.getAddressLine(0));
		return builder.toString();
	}
}
