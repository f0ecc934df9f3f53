package ads;

/**
 * Receives the outcome of a group ad's prefetch: onReady when the ad can play, onFailure when it cannot.
 * onCacheChanged tells whether the next ready ad is to play at once.
 */
public interface GroupAdCallback {
	void onReady();

	void onFailure();

	void onCacheChanged(boolean autoPlay);
}
