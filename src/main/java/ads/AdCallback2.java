package ads;

/**
 * Receives the outcome of a prefetch: onReady when the ad can play, onFailure when it cannot.
 */
public interface AdCallback2 {
	void onReady();

	void onFailure();

	void onResult(boolean success);
}
