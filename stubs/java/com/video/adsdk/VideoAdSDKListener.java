// Stand-in for the partner video SDK's listener, which no registry serves: the callbacks that
// GroupAdListener implements.
package com.video.adsdk;

public interface VideoAdSDKListener {
	void onPrefetcherProgress(double percentage);

	void onAdvertisingWillShow();

	void onAdvertisingPrefetchingDidComplete();

	void onAdvertisingNotAvailable();

	void onAdvertisingIsReadyToPlay();

	void onAdvertisingFailedToLoad(Exception e);

	void onAdvertisingEventTracked(String type);

	void onAdvertisingDidHide();

	void onAdvertisingClicked();
}
