/*
 * Relays VideoAdSDK events for group ads. Prefetch results go to the GroupAdCallback, and playback
 * events go to the app's GANVideoAdListener. Impression and click events also send tracking GET
 * requests through UrlLoader. The failed, ready and showing flags hold the current ad's state:
 * GroupAd resets them when it is built and attaches itself through setAd before the SDK reports
 * events. When the SDK reports an ad ready to play, the ad starts at once if the app's activity is
 * in the foreground.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privalix.videoadsdk.GANSdk;
import com.privalix.videoadsdk.GANVideoAdListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.video.adsdk.VideoAdSDK;
import com.video.adsdk.VideoAdSDKListener;

/**
 * Forwards VideoAdSDK events to the app's GANVideoAdListener and GroupAdCallback. It also sends
 * the click, impression and VAST event tracking requests.
 */
public final class GroupAdListener implements VideoAdSDKListener {
	private GroupAdCallback callback;
	private GANVideoAdListener adListener;
	private Activity activity;
	private AdBase ad;
	/**
	 * True from the first ready-to-play report until reset, whether or not the ad was started.
	 */
	private boolean ready = false;
	/**
	 * Set only when onAdvertisingIsReadyToPlay actually started the ad, so it can be false while
	 * ready is true.
	 */
	private boolean showing = false;
	/**
	 * Cached from the "vastEvent" preference; it stays null, and is read again at the next
	 * impression, while that preference is absent.
	 */
	private String vastEventUrl = null;
	/**
	 * Once set, it keeps a later prefetch-complete report from calling onReady, until reset.
	 */
	private boolean failed = false;

	public GroupAdListener(final GANVideoAdListener listener,
						final GroupAdCallback callback, Activity activity) {
		this.adListener = listener;
		this.callback = callback;
		this.activity = activity;
	}

	/**
	 * Leaves ad and vastEventUrl untouched; only the per-ad status flags start over.
	 */
	public final void reset() {
		failed = false;
		ready = false;
		showing = false;
	}

	public final void setAd(AdBase ad) {
		this.ad = ad;
	}

	public final boolean isReady() {
		return ready;
	}

	public final boolean isShowing() {
		return showing;
	}

	@Override
	public final void onPrefetcherProgress(double percentage) {
	}

	@Override
	public final void onAdvertisingWillShow() {
		Log.d("GAN", "GroupMAd onAdvertisingWillShow");
		adListener.onAdvertisingWillShow();
	}

	@Override
	public final void onAdvertisingPrefetchingDidComplete() {
		Log.d("GAN", "GroupMAd onAdvertisingPrefetchingDidComplete");
		// If a failure was already reported for this ad, the callback never also gets onReady.
		if (!failed) {
			callback.onReady();
		}
	}

	@Override
	public final void onAdvertisingNotAvailable() {
		Log.d("GAN", "GroupMAd onAdvertisingNotAvailable");
		// Repeated not-available reports reach onFailure once per reset, because the first one
		// sets failed.
		if (!failed) {
			failed = true;
			callback.onFailure();
		}
	}

	@Override
	public final void onAdvertisingIsReadyToPlay() {
		Log.d("GAN", "GroupMAd onAdvertisingIsReadyToPlay");
		ready = true;
		// In the background the ad is not started, but adListener is still told it is ready.
		if (GANSdk.isActivityInForeground()) {
			VideoAdSDK.startAdvertising();
			showing = true;
		}
		adListener.onAdvertisingIsReadyToPlay();
	}

	@Override
	public final void onAdvertisingFailedToLoad(Exception e) {
		Log.d("GAN", "GroupMAd onAdvertisingFailedToLoad");
		// Unlike the not-available path this has no guard, so each load failure calls onFailure.
		failed = true;
		callback.onFailure();
	}

	@Override
	public final void onAdvertisingEventTracked(String type) {
		Log.d("GAN", "GroupMAd onAdvertisingEventTracked");
		// Only impressions are handled here; every other event type is neither tracked nor
		// forwarded to adListener.
		if ("impression".equals(type)) {
			// ad is set by GroupAd.prefetch, before the partner SDK reports any event.
			String impression = AdUrlHelper.buildImpressionUrl(
							AdUrlHelper.getImpressionUrl(activity),
							ad.getZoneId(), ad.getAdId(), ad.getAddImpression());
			// A null URL is only logged; the event still reaches adListener below.
			if (impression != null) {
				Log.d("KK", "impression: " + impression);
				UrlLoader.fetch(impression, activity, new AsyncHttpResponseHandler());
			} else {
				Log.w("GAN", "impression url is null");
			}
			adListener.onAdvertisingEventTracked(type);

			// the VAST event url is read from the preferences once and then reused
			if (vastEventUrl == null) {
		        SharedPreferences prefs = activity.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);
		        vastEventUrl = prefs.getString("vastEvent", null);
		        Log.d("GAN", "read prefs: vastEventUrl=" + vastEventUrl);
			}

			// Zone, ad ID and key come from AdUrlHelper's current-ad values rather than from the
			// attached ad, and type is always "impression" at this point.
			final String vastEventurlfinal = AdUrlHelper.buildVastEventUrl(vastEventUrl,
																AdUrlHelper.getCurrentAdZone(),
																AdUrlHelper.getCurrentAdId(),
																type,
																AdUrlHelper.getCurrentAdKey());

			if (vastEventurlfinal != null) {
				UrlLoader.fetch(vastEventurlfinal, activity, new AsyncHttpResponseHandler());
			} else {
				Log.d("GAN Listener", "vasteventurlFromPrefs is null");
			}
		}
	}

	@Override
	public final void onAdvertisingDidHide() {
		Log.d("GAN", "GroupMAd onAdvertisingDidHide");
		adListener.onAdvertisingDidHide();
	}

	@Override
	public final void onAdvertisingClicked() {
		Log.d("GAN", "GroupMAd onAdvertisingClicked");
		// The same ad fields as the impression are used, with the ad's extra click parameters in
		// place of the impression ones.
		String click = AdUrlHelper.buildClickUrl(
				AdUrlHelper.getClickUrl(activity),
				ad.getZoneId(), ad.getAdId(), ad.getAddClick());
		if (click != null) {
			Log.d("KK", "click: " + click);
			UrlLoader.fetch(click, activity, new AsyncHttpResponseHandler());
		} else {
			Log.w("GAN", "click url is null");
		}
		adListener.onAdvertisingClicked();
	}
}
