package com.privalix.videoadsdk;

import ads.AdBase;
import ads.AdCallback;
import ads.AdUrlHelper;
import ads.EmptyAd;
import ads.GroupAd;
import ads.GroupAdCallback;
import ads.GroupAdListener;
import ads.UrlLoader;
import ads.VastAd;
import ads.VastException;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.video.adsdk.VideoAdSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All state is static, so the process holds a single registration, one ad list and one current ad
 * at a time.
 */
public class GANSdk {

    private static final String TAG = "Acme Sdk";

    private static String ganPublisherID;

    private static List<AdBase> sources = new ArrayList<AdBase>();
    private static AdBase currentAd;
    private static Context context;
    private static Activity activity;

    //AdTypes
    public static int ADTYPE_PREROLL = 0;
    public static int ADTYPE_INGAME = 1;
    /**
     * The default type is the pre-roll value, 0.
     */
    public static int ADTYPE_DEFAULT = ADTYPE_PREROLL;

    private static int currentAdType;
    private static GANVideoAdListener ganVideoListener;
    private static GroupAdListener mGroupMListener;
    private static GroupAdCallback mGroupMPrefetchListener;
    private static boolean prefetchedAdHasBeenPlayed = false;
    private static boolean registered = false;

    private static boolean isActivityInForeground = true;


    /**
     * Register the SDK with your publisher id.
     * You have to call this method at first!
     *
     * @param activity     the current activity
     * @param publisherID  your individual publisher id
     * @param videoAdListener this listener object has to be an interface
     */
    public static void registerWithPublisherID(Activity activity, String publisherID, GANVideoAdListener videoAdListener) {
        Log.d(TAG, "registerWithPublisherID: " + publisherID);
        // The application context is kept for preferences and file access, and the activity is
        // kept for UI-thread posting and URL building.
        context = activity.getApplicationContext();
        GANSdk.activity = activity;
        GANSdk.ganPublisherID = publisherID;
        // The prefetch listener must exist before GroupAdListener is built, because it is passed
        // into it.
        if (mGroupMPrefetchListener == null) {
            constructGroupMFetchListener();
        }
        mGroupMListener = new GroupAdListener(videoAdListener, mGroupMPrefetchListener, activity);
        ganVideoListener = videoAdListener;
        AdUrlHelper.setVideoAdListener(videoAdListener);

        // Files left over from an earlier session are deleted before the registration request goes
        // out.
        clearCache(context);
        registerWithGan(publisherID);
    }

    private static void constructGroupMFetchListener() {
        mGroupMPrefetchListener = new GroupAdCallback() {

            private boolean autoPlay = false;

            @Override
            public void onReady() {
                // An EmptyAd is skipped: it is dropped and the next source is prefetched with the
                // same autoPlay flag.
                if (currentAd instanceof EmptyAd) {
                    rejectCurrentSource();
                    obtainMediaFile(autoPlay);
                } else {
                    ganVideoListener.onAdvertisingPrefetchingDidComplete();
                    // Playback is started only for an autoplay request, and only if this ad is not
                    // already playing. It is posted to the UI thread.
                    if (autoPlay && !currentAd.isPlaying()) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ganVideoListener.onAdvertisingIsReadyToPlay();
                                playAdvertising();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure() {
                rejectCurrentSource();
                obtainMediaFile(autoPlay);
            }

            @Override
            public void onCacheChanged(boolean autoPlay) {
                // The autoPlay value from the latest obtainMediaFile or clearCache call decides
                // what onReady and onFailure do.
                this.autoPlay = autoPlay;
            }
        };
    }

    private static void registerWithGan(String publisherID) {
        final String registerUrl = AdUrlHelper.buildRequestUrl("https://media.ads.example/mobile.php?key={devkey}&{info}&cb={random}&mb={checksum}", publisherID, activity);
        if (registerUrl == null) {
            Log.e(TAG, "registerUrl is null");
            ganVideoListener.onAdvertisingSetupFailed();
            return;
        }
        Log.d(TAG, "registerWithGan: calling home");
        UrlLoader.fetch(registerUrl, context, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int status, final String content) {
                if (status != HttpStatus.SC_OK) {
                    Log.d(TAG, "url request failed " + status);
                    ganVideoListener.onAdvertisingSetupFailed();
                    return;
                }
                try {
                    AdUrlHelper.saveUrlsFromXml(content, context);

                    SharedPreferences gan_prefs = context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);

                    String rawRequestUrl = gan_prefs.getString("request", null);
                    // Registration counts as done only if parsing the response stored a "request"
                    // URL in GAN_PREFS. Any other outcome reports setup failure.
                    if (rawRequestUrl != null && Uri.parse(rawRequestUrl) != null) {
                        Log.e(TAG, "Parse done, registered=true");
                        registered = true;
                        ganVideoListener.onAdvertisingSetupFinished();
                    } else {
                        Log.e(TAG, "url request failed (no request_ads_url)");
                        ganVideoListener.onAdvertisingSetupFailed();
                    }
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "url request failed (parser)");
                    ganVideoListener.onAdvertisingSetupFailed();
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(TAG, "url request failed (parser)");
                    ganVideoListener.onAdvertisingSetupFailed();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(TAG, "onFailure: error" + error.getMessage());
                Log.e(TAG, "onFailure: body" + content);
                ganVideoListener.onAdvertisingSetupFailed();
            }
        });
    }

    /**
     * Start playing a video (you have to prefetch the video first).
     * Please check first if the Ad is available (isAdvertisingReadyToPlay() into the callback onAdvertisingIsReadyToPlay())
     * to avoid errors.
     * It may be that there is no ad shown (e.g. any errors, adblockers, internet connection,...),
     * this is dependent from advertising app and video services.
     */
    public static void playAdvertising() {
        playAdvertising(currentAdType);
    }

    /**
     * Start playing a video with the type.
     * The params are irrelevant if you only want to load the default type. Otherwise you have to provide here the selected ones and start this methode
     * directly after the registry.
     *
     * @param adTypes the type of the ad (IN_GAME,PRE_ROLL or a poll of them)
     */
    public static void playAdvertising(int adTypes) {
        if (!registered) {
            Log.e(TAG, "You have to register with the Acme SDK first (registerWithPublisherID)");
        } else if (currentAd != null && //null check
                adTypes == GANSdk.currentAdType && //currenttype = requesttype
                !prefetchedAdHasBeenPlayed && //hasnt been played yet
                (!(currentAd instanceof VastAd) || ((VastAd) currentAd).isCached() //is cached
                )) {
            // The flag is set before play(), so a second call for the same ad fetches a new one
            // instead of replaying it.
            prefetchedAdHasBeenPlayed = true;
            currentAd.play();
        } else {
           /*
            * Prefetched Ad either hasnt been prefetched yet (maybe some network issue), the type has been changed,
            * or it has already been played.
            * Or its a VastAd and it isnt cached yet.
            */
            clearCache(context);
            currentAdType = adTypes;
            startPrefetching(adTypes, true); //the prefetching autostarts the playing
        }
    }

    /**
     * Proxy method to startPrefetching(adType) with the default ad type
     */
    public static void startPrefetching() {
        startPrefetching(ADTYPE_DEFAULT, false);
    }

    /**
     * Begin prefetching from Url contained in builder for nominal ad type
     */
    public static void startPrefetching(int adType) {
        startPrefetching(adType, false);
    }

    private static void startPrefetching(int adType, final boolean autoPlay) {
        if (!registered) {
            Log.e(TAG, "You have to register with the Acme SDK first (registerWithPublisherID)");
        } else {
            // Clearing the cache resets currentAdType to pre-roll, which is why the requested type
            // is assigned again after the network check.
            clearCache(context);
            prefetchedAdHasBeenPlayed = false;
            //no mobile data and no wifi
            if (AdUrlHelper.isMobileDataOff(context) && !AdUrlHelper.isWifiConnected(context)) {
                ganVideoListener.onAdvertisingFailedToLoad();
                return;
            }
            currentAdType = adType;
            String requestAds = null;
            try {
                requestAds = AdUrlHelper.buildTypedUrl(context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE).getString("request", null),
                        ganPublisherID, adType, activity);
            } catch (VastException e) {
                Log.e(TAG, "url request failed (template)");

            }
            // Without a usable request URL, registration is dropped, and registerWithPublisherID
            // must be called again.
            if (requestAds != null && registered) {
                UrlLoader.fetch(requestAds, context, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, String content) {
                        if (status != HttpStatus.SC_OK) {
                            ganVideoListener.onAdvertisingFailedToLoad();
                            return;
                        }
                        try {
                            // The parsed list replaces the old one. Its first entry becomes the
                            // current ad, and the rest are fallbacks tried in order.
                            sources = AdUrlHelper.parseAds(content, context, mGroupMListener);
                            if (sources.isEmpty()) {
                                ganVideoListener.onAdvertisingNotAvailable();
                                return;
                            }
                            currentAd = sources.get(0);
                            AdUrlHelper.setCurrentAd(currentAd);
                        } catch (XmlPullParserException e) {
                            ganVideoListener.onAdvertisingFailedToLoad();
                            e.printStackTrace();
                            return;
                        } catch (IOException e) {
                            ganVideoListener.onAdvertisingFailedToLoad();
                            e.printStackTrace();
                            return;
                        }
                        obtainMediaFile(autoPlay);
                    }

                    @Override
                    public void onFailure(Throwable error,
                                          String content) {
                        super.onFailure(error, content);
                        Log.d(TAG, "sources request failed: " + error.getMessage() + " / " + content);
                        ganVideoListener.onAdvertisingFailedToLoad();
                    }
                });
            } else {
                ganVideoListener.onAdvertisingSetupFailed();
                registered = false;
            }

        }
    }

    /**
     * autoPlay is captured per request, so a later prefetch with a different flag does not change
     * this callback.
     */
    private static AdCallback constructResultListener(final boolean autoPlay) {
        return new AdCallback() {

            @Override
            public void onAdUrlReady(String fileName) {
                // Any current ad that is not null and not an EmptyAd is treated as a VastAd here.
                if (currentAd == null || currentAd instanceof EmptyAd) {
                    rejectCurrentSource();
                    obtainMediaFile(autoPlay);
                } else {
                    ((VastAd) currentAd).setCached(true);
                    ((VastAd) currentAd).setFileName(fileName);
                    SharedPreferences preferences = context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);
                    String oldFileNames = preferences.getString("filenames", "");
                    // File names are stored separated by spaces so clearCache can delete them
                    // later. For example, "" becomes " a.mp4", then " a.mp4 b.mp4".
                    preferences.edit().putString("filenames", oldFileNames + " " + fileName).commit();
                    ganVideoListener.onAdvertisingPrefetchingDidComplete();
                    if (autoPlay) {
                        ganVideoListener.onAdvertisingIsReadyToPlay();
                        playAdvertising();
                    }
                }
            }

            @Override
            public void onAdFailed() {
                // A failed ad is removed from the list and the next source is prefetched; it plays
                // at once only if no ad has played since the prefetch began.
                rejectCurrentSource();
                obtainMediaFile(autoPlay && !prefetchedAdHasBeenPlayed);
            }
        };
    }

    private static void obtainMediaFile(final boolean autoPlay) {
        if (sources == null) {
            ganVideoListener.onAdvertisingFailedToLoad();
            Log.e(TAG, "sources List is null!");
        }
        // A non-empty list is expected to have its head in currentAd, which rejectCurrentSource
        // and the fetch handler keep in step.
        if (sources.isEmpty()) {
            ganVideoListener.onAdvertisingFailedToLoad();
        } else {
            // The group listener is told the autoPlay flag before prefetching, because its onReady
            // may fire while prefetch() runs.
            mGroupMPrefetchListener.onCacheChanged(autoPlay);
            currentAd.setCallback(constructResultListener(autoPlay));
            currentAd.prefetch();
        }
    }

    /**
     * Use this method only if you have registered to the SDK before.
     * If not then you have to use the method clearCache(Context context)
     */
    public static void clearCache() {
        if (context == null) {
            Log.e(TAG, "To use this method, you have to with the Acme SDK first (registerWithPublisherID).");
            Log.e(TAG, "If you dont want to register first, you can use the method clearCache(Context context).");
            return;
        }
        clearCache(context);
    }

    /**
     * Use this method to clear the cache
     * It sets the sources, the currentAd and the currentAdtype to default.
     * It also clears the cache from the ad manager and sets the cached attribute on false
     *
     * @param context the context whose cached files are deleted
     */
    public static void clearCache(Context context) {
        currentAd = null;
        prefetchedAdHasBeenPlayed = false;
        AdUrlHelper.setCurrentAd(currentAd);
        // The type goes back to pre-roll, so callers that need another type must set it after
        // calling this.
        currentAdType = ADTYPE_PREROLL;
        if (mGroupMPrefetchListener == null) {
            constructGroupMFetchListener();
        }
        // Resetting autoPlay stops a late group-ad callback from starting playback after the cache
        // is cleared.
        mGroupMPrefetchListener.onCacheChanged(false);
        VideoAdSDK.clearCache();
        // Cached files are deleted while the old list is still present. The list is replaced only
        // at the end.
        for (AdBase adItem : sources) {
            if (adItem instanceof VastAd) {
                ((VastAd) adItem).deleteCachedFile();
            }
        }
        SharedPreferences preferences = context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);
        String filenames = preferences.getString("filenames", "");
        String[] split = filenames.split(" ");
        for (String file : split) {
            new File(context.getFilesDir(), file).delete();
        }
        preferences.edit().remove("filenames").commit();
        sources = new ArrayList<AdBase>();
    }

    /**
     * Always drops the head of the list. currentAd then points to the new head, or stays null once
     * the list is empty.
     */
    private static void rejectCurrentSource() {
        currentAd = null;
        Log.d(TAG, "rejectCurrentSource: source.size=" + sources.size());
        if (sources != null && !sources.isEmpty()) {
            sources.remove(0);
            if (!sources.isEmpty()) {
                currentAd = sources.get(0);
                AdUrlHelper.setCurrentAd(currentAd);
            }
        }
    }

    private static void runOnUi(Runnable r) {
        // Does nothing if no activity was registered.
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    public static boolean isAdvertisingReadyToPlay() {
        if (currentAd != null) {
            // A VastAd is ready once its file is cached, and a GroupAd is ready once the group
            // listener says so. Every other ad type, and having no ad, gives false.
            if (currentAd instanceof VastAd) {
                return ((VastAd) currentAd).isCached();
            } else if (currentAd instanceof GroupAd) {
                return mGroupMListener.isReady();
            }
        }
        return false;
    }

    /**
     * If you have called playAdvertising(x) (using GANSdk) and the Ad was actually played (might not the case, if any error occurs, e.g.,)
     * the method returns true, otherwise false
     *
     * @return true if the ad was actually played; otherwise false
     * @see #playAdvertising()
     */
    public static boolean isAdvertisingPlayed() {
        // True while a group ad is showing, or after playAdvertising started the prefetched ad.
        return mGroupMListener.isShowing() || prefetchedAdHasBeenPlayed;
    }

    /**
     * Returns the registered state of the GANSdk.
     *
     * @return true if GANSdk has been registered; otherwise false
     */
    public static boolean isRegistered() {
        return registered;
    }

    /**
     * Internal use only.
     *
     * @return true if managed context is in foreground
     */
    public static boolean isActivityInForeground() {
        // Starts as true and changes only through setActivityInForeground.
        return isActivityInForeground;
    }

    /**
     * Internal use only.
     */
    public static void setActivityInForeground(boolean isActivityInForeground) {
        GANSdk.isActivityInForeground = isActivityInForeground;
    }
}
