package ads;

import android.content.Context;

/**
 * Base of the ads that parseAds returns. Holds the ids, the values of the "add" tag that parseAds
 * hands on, the skip settings and the callback that prefetch reports to.
 */
public abstract class AdBase {
	protected String adId;
	protected String zoneId;
	protected String addClick;
	protected String addImpression;
	protected String addVastEvent;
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
		return addClick;
	}

	public final String getAddClick() {
		return addClick;
	}

	public final String getAddImpression() {
		return addImpression;
	}

	public final String getAddVastEvent() {
		return addVastEvent;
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
