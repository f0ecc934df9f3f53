package ads;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Class EmptyAd. Placeholder ad created for an "empty" entry in the
 * ad server response. It is never played and not skippable; it only
 * reports the stored empty impression url.
 */
public final class EmptyAd extends AdBase {

	/**
	 * Constructs a new placeholder ad.
	 *
	 * @param zoneId The zone id
	 * @param adId The ad id
	 * @param context the Current Context
	 */
	public EmptyAd(final String zoneId, final String adId, final Context context) {
		this.zoneId = zoneId;
		this.adId = adId;
		this.context = context;
	}

	@Override
	public final void play() {
		// This ad has nothing to play, so play only logs.
		Log.e("GAN", "EmptyAd playAdvertising");
	}

	@Override
	public final boolean isSkippable() {
		return false;
	}

	/**
	 * Sends the stored empty impression url, if one is present.
	 */
	@Override
	public final void sendEmptyImpression() {
		// Reads the "empty" url that saveUrlsFromXml stored.
		String impressionUrl = getContext().getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE)
				.getString("empty", null);

		impressionUrl = AdUrlHelper.buildZoneAdUrl(impressionUrl, getZoneId(), getAdId());

		// Fetched with a default handler; the response is not looked at.
		if (impressionUrl != null)
			UrlLoader.fetch(impressionUrl, context, new AsyncHttpResponseHandler());
		else
			Log.e("GAN", "url for empty impression is null");
	}
}
