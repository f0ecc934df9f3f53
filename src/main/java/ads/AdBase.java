package ads;

import android.content.Context;

/**
 * Base of the ads that parseAds returns. Holds the ids, the values of the "add" tag that parseAds
 * hands on (key: click, slot: impression, zone: vast event), the skip settings and the callback
 * that prefetch reports to.
 */
public abstract class AdBase {
	protected String adId;
	protected String zoneId;
	protected String key;
	protected String slot;
	protected String zone;
	protected Context context;
	protected AdCallback callback;
	private int minDuration = -1;
	private int showAfter = 0;

	public abstract void play();

	/**
	 * An ad with nothing to load sends its empty impression and reports that no file is ready.
	 */
	public void prefetch() {
		sendEmptyImpression();
		callback.onAdUrlReady(null);
	}

	public boolean isPlaying() {
		return false;
	}

	/**
	 * A minDuration of -1 means no skip setting was given, the rule GANPlayer applies.
	 */
	public boolean isSkippable() {
		return minDuration != -1;
	}

	public void sendEmptyImpression() {
	}

	public final void setCallback(AdCallback callback) {
		this.callback = callback;
	}

	public final Context getContext() {
		return context;
	}

	public final String getAdId() {
		return adId;
	}

	public final String getZoneId() {
		return zoneId;
	}

	public final String getAdKey() {
		return key;
	}

	public final String getAddClick() {
		return key;
	}

	public final String getAddImpression() {
		return slot;
	}

	public final String getAddVastEvent() {
		return zone;
	}

	public final void setMinDuration(int minDuration) {
		this.minDuration = minDuration;
	}

	public final int getSkipMinDuration() {
		return minDuration;
	}

	public final void setShowAfter(int showAfter) {
		this.showAfter = showAfter;
	}

	public final int getSkipShowAfter() {
		return showAfter;
	}
}
