// Stand-in for the partner video SDK that group ads play through; an ad service is not rebuilt
// here. It keeps one prefetched ad and "shows" it by reporting the events a shown ad reports.
package com.video.adsdk;

import android.content.Context;

public final class VideoAdSDK {
	private static VideoAdSDKListener listener;
	private static boolean prefetched = false;

	public static void registerWithPublisherID(Context context, String publisherId, VideoAdSDKListener videoAdListener) {
		listener = videoAdListener;
	}

	public static void startPrefetching() {
		prefetched = true;
		if (listener != null) {
			listener.onAdvertisingPrefetchingDidComplete();
		}
	}

	public static void playAdvertising() {
		if (listener == null) {
			return;
		}
		if (prefetched) {
			listener.onAdvertisingIsReadyToPlay();
		} else {
			listener.onAdvertisingNotAvailable();
		}
	}

	public static void startAdvertising() {
		if (listener == null || !prefetched) {
			return;
		}
		prefetched = false;
		listener.onAdvertisingWillShow();
		listener.onAdvertisingEventTracked("impression");
		listener.onAdvertisingDidHide();
	}

	public static void clearCache() {
		prefetched = false;
	}
}
