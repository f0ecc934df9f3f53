/*
 * Full-screen activity that plays one video ad and reports its progress. onCreate builds a layout
 * with the video, a skip button and a skip notice. It then reads the file path, tracking URL
 * arrays, id parameters and skip timings from the launching intent, or from the saved bundle after
 * recreation. setupVideoView wires the touch, completion, prepare and error listeners. When the
 * video is prepared, playback starts and the start and impression URLs fire once, while a handler
 * loop begun in onResume shows or hides the skip controls and fires quartile events. Tracking
 * flags and the position are saved, so a recreated activity does not repeat events or restart from
 * zero.
 */
package com.privalix.videoadsdk;

import ads.AdUrlHelper;
import ads.UrlLoader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpResponseHandler;

public final class GANPlayer extends Activity {

	/**
	 * Cleared by the first onResume, so only later resumes restart playback.
	 */
	private boolean isFirstStart = true;
	private String filename;
	private VideoView videoView;
	/**
	 * Set in onPrepared. Until then it is 0, and the float division in the progress loop gives NaN
	 * at position 0, which fails every quartile test.
	 */
	private int videoDuration;
	private boolean videoStartHasBeenTracked = false;
	/**
	 * Any of these arrays may be null; triggerUrls skips null arrays and null entries.
	 */
	private String[] impressionUrl;
	private String clickThroughUrl;
	
	private String[] trackingUrlStart;
	private String[] trackingUrlFirstQuartile;
	private String[] trackingUrlMidpoint;
	private String[] trackingUrlThirdQuartile;
	private String[] trackingUrlComplete;
	private String[] trackingClick;
	
	/**
	 * Each quartile fires at most once per ad, also across recreation, because the flags are saved
	 * in the bundle.
	 */
	private boolean reachedFirstQuarter = false, reachedHalf = false, reachedThirdQuarter = false;
	private String clickUrlTemplateFromPrefs, vastEventUrlTemplateFromPrefs, impressionUrlTemplateFromPrefs;
	private String zoneId, adId, addClickParam, addVasteventParam, addImpressionParam;
	/**
	 * Captured in onPause and restored from the bundle; onPrepared seeks to at least this
	 * position.
	 */
	private int videoPositionOnStop = 0;
	/**
	 * Created during activity construction on the main thread, so the delayed start and the
	 * progress loop run on the UI thread and may touch views.
	 */
	final Handler handler = new Handler();
	/**
	 * Read once when the activity is constructed; it may be null, and every use checks it.
	 */
	private GANVideoAdListener listener = AdUrlHelper.getVideoAdListener();
	private ImageView skipButton;
	private TextView skipAnouncement;
	/**
	 * Seconds, compared as value*1000 against millisecond positions. skipMinDuration of -1 keeps
	 * both skip controls hidden. Intent and bundle defaults are 0, 0 and 1000.
	 */
	private int skipMinDuration, skipShowFor, skipShowAfter;
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent videoIntent = getIntent();			
		
		RelativeLayout container = new RelativeLayout(this);
		videoView = new VideoView(this);
		// Video fills the width and is centred, the notice sits at the bottom centre, and the
		// close icon sits at the top right.
		LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		skipAnouncement = new TextView(this);
		skipButton = new ImageView(this);
		skipButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		LayoutParams announceParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		announceParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		announceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		container.setGravity(Gravity.CENTER);
		// Both start hidden; only the progress loop makes them visible.
		skipAnouncement.setVisibility(View.INVISIBLE);
		skipButton.setVisibility(View.INVISIBLE);
		container.addView(videoView, videoParams);
		container.addView(skipAnouncement,announceParams);
		container.addView(skipButton,buttonParams);
		setContentView(container);
		
		// After recreation every field comes from the bundle and playback resumes at the saved
		// position; otherwise the intent and preferences supply everything.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
			setupVideoView(filename,videoPositionOnStop);
		}
		else {
			filename = videoIntent.getStringExtra("videoadpath");
			// These templates feed the AdUrlHelper.build*Url calls for clicks, impressions and
			// VAST events; a null template is passed through to those builders.
			clickUrlTemplateFromPrefs = AdUrlHelper.getClickUrl(this);
			impressionUrlTemplateFromPrefs = AdUrlHelper.getImpressionUrl(this); 
			SharedPreferences settings = getSharedPreferences("GAN_PREFS", MODE_PRIVATE);
			vastEventUrlTemplateFromPrefs = settings.getString("vastEvent", null);
			impressionUrl = videoIntent.getStringArrayExtra("impressionUrl");
			String[] clickTroughURL = videoIntent.getStringArrayExtra("clickThroughUrl");
			// Only the first click-through entry is used. A null or empty array leaves
			// clickThroughUrl null, and a tap then fires only the click tracking and the listener.
			if (clickTroughURL != null && clickTroughURL.length != 0) {
				clickThroughUrl = clickTroughURL[0];
			}
			
			trackingUrlStart = videoIntent.getStringArrayExtra("start");
			trackingUrlMidpoint = videoIntent.getStringArrayExtra("midpoint");
			trackingUrlFirstQuartile = videoIntent.getStringArrayExtra("firstquartile");
			trackingUrlThirdQuartile = videoIntent.getStringArrayExtra("thirdquartile");
			trackingUrlComplete = videoIntent.getStringArrayExtra("complete");
			trackingClick = videoIntent.getStringArrayExtra("clickTrackingUrl");
			zoneId = videoIntent.getStringExtra("zoneId");
			adId = videoIntent.getStringExtra("adId");
			addClickParam = videoIntent.getStringExtra("addClick");
			addImpressionParam = videoIntent.getStringExtra("addImpression");
			addVasteventParam = videoIntent.getStringExtra("addVastevent");
			skipMinDuration = videoIntent.getIntExtra("skipMinDuration", 0);
			skipShowAfter = videoIntent.getIntExtra("skipShowAfter", 0);
			skipShowFor = videoIntent.getIntExtra("skipShowFor", 1*1000);
			// A fresh ad always starts at position 0.
			setupVideoView(filename,0);
		}
	}
	/**
	 * Keys must mirror onSaveInstanceState exactly; renaming one side silently drops that value on
	 * recreation.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		filename = savedInstanceState.getString("LOCATION");
		videoPositionOnStop = savedInstanceState.getInt("POSITION");
		impressionUrl = savedInstanceState.getStringArray("impressionUrl");
		clickThroughUrl = savedInstanceState.getString("clickThroughUrl");
		trackingUrlStart = savedInstanceState.getStringArray("start");
		trackingUrlFirstQuartile = savedInstanceState.getStringArray("firstquartile");
		trackingUrlMidpoint = savedInstanceState.getStringArray("midpoint");
		trackingUrlThirdQuartile = savedInstanceState.getStringArray("thirdquartile");
		trackingUrlComplete = savedInstanceState.getStringArray("complete");
		trackingClick = savedInstanceState.getStringArray("clickTrackingUrl");
		clickUrlTemplateFromPrefs = savedInstanceState.getString("ClickUrlTemplate");
		impressionUrlTemplateFromPrefs = savedInstanceState.getString ("ImpressionUrlTemplate"); 
		vastEventUrlTemplateFromPrefs = savedInstanceState.getString("VastEventUrlTemplate");
		videoStartHasBeenTracked = savedInstanceState.getBoolean("videoStartHasBeenTracked");
		reachedFirstQuarter = savedInstanceState.getBoolean("reachedFirstQuarter");
		reachedHalf = savedInstanceState.getBoolean("reachedHalf");
		reachedThirdQuarter = savedInstanceState.getBoolean("reachedThirdQuarter");
		zoneId = savedInstanceState.getString("zoneId");
		adId = savedInstanceState.getString("adId");
		addClickParam = savedInstanceState.getString("addClick");
		addImpressionParam = savedInstanceState.getString("addImpression");
		addVasteventParam = savedInstanceState.getString("addVastevent"); 
		skipMinDuration = savedInstanceState.getInt("skipMinDuration", 0);
		skipShowAfter = savedInstanceState.getInt("skipShowAfter", 0);
		skipShowFor = savedInstanceState.getInt("skipShowFor", 1*1000);
	}
	private void setupVideoView(String filename, final int initPosition) {	
		
		// With no media controller there are no on-screen playback controls, so a tap goes only to
		// the touch listener below.
		videoView.setMediaController(null);
		videoView.setClickable(true);
		// Skipping reports the ad as hidden and closes the player without sending any complete
		// event.
		skipButton.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				if (listener != null) {
					listener.onAdvertisingDidHide();
				}
				finish();
			}				
		});
		Uri video = Uri.parse(filename);
	    videoView.setVideoURI(video);
	    videoView.setOnTouchListener(new OnTouchListener() {
			 @Override
			 public final boolean onTouch(View v, MotionEvent event) {
				 	// Only ACTION_UP counts, so one tap produces one click. The listener returns
				 	// true for every event, so the VideoView never handles touches itself.
				 	if (event.getAction() == MotionEvent.ACTION_UP) {
				 		triggerUrls(trackingClick);
				 		if (listener != null) {
				 			listener.onAdvertisingClicked();
				 		}
	            		// Order on a tap: click tracking URLs, the listener, then the
	            		// click-through URL is fetched and, if built, the template click URL.
	            		// Finally the click-through URL is opened with ACTION_VIEW while this
	            		// activity stays in the back stack.
	            		if (clickThroughUrl != null) {
	            			UrlLoader.fetch(clickThroughUrl, GANPlayer.this, new AsyncHttpResponseHandler());
	            			Intent adIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
	        				String clickUrlFromPrefs = AdUrlHelper.buildClickUrl(clickUrlTemplateFromPrefs, zoneId, adId, addClickParam);
	        				if (clickUrlFromPrefs != null) {
	        					UrlLoader.fetch(clickUrlFromPrefs, GANPlayer.this, new AsyncHttpResponseHandler());
	        				} else {
	        					Log.d("GAN Player", "clickUrlfromPrefs is null");
	        				}
	        				startActivity(adIntent);
	            		} else {
	            			Log.d("GAN Player", "clickthrough url is null");
	            		}
	            		
	            	}
	            	return true;
	        }
	    });
		videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
            	// Complete tracking URLs fire before the complete VAST event, then the listener
            	// hears the hide and the player finishes.
            	triggerUrls(trackingUrlComplete);
            	sendVastEventSignal("complete");
            	if (listener != null) {
            		listener.onAdvertisingDidHide();
            	}
            	finish();
            }
		});
		
		videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {
            	if (listener != null) {
            		listener.onAdvertisingWillShow();
            	}
            	videoView.start();
            	// Seeks after starting to the larger of the two positions. For example, after
            	// recreation at 12000 ms both are 12000, so playback resumes at 12 s; a fresh ad
            	// passes 0 for both and plays from the start.
            	videoView.seekTo(Math.max(initPosition,videoPositionOnStop));
            	videoDuration = videoView.getDuration();
            	// Also runs when the video is prepared again after recreation; the saved flag
            	// keeps the start events from repeating.
            	trackVideoStart();
            }
		});
		
		videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
            	// Resets the player before closing so it holds no failed media.
            	mp.reset();
            	if (listener != null) {
            		listener.onAdvertisingDidHide();
            	}
            	finish();
            	// Handled here, so the VideoView neither shows its error dialog nor calls the
            	// completion listener.
            	return true;
            }
        });
	}
	/**
	 * Hands each non-null URL to UrlLoader.fetch with a plain AsyncHttpResponseHandler, so
	 * responses are not inspected here.
	 */
	protected final void triggerUrls(String[] urls) {
		if (urls == null) {
			return;
		}
		for (String url : urls) {
			if (url != null) {
				UrlLoader.fetch(url, this, new AsyncHttpResponseHandler());	
			}
		}
	}
	/**
	 * The flag is set first, and then, in order, the impression URLs, start URLs, template
	 * impression URL and the start VAST event fire.
	 */
	protected final void trackVideoStart() {
		if (!videoStartHasBeenTracked) {
			videoStartHasBeenTracked = true;
			triggerUrls(impressionUrl);
			triggerUrls(trackingUrlStart);
			String impressionUrlFromPrefs = AdUrlHelper.buildImpressionUrl(impressionUrlTemplateFromPrefs, zoneId, adId, addImpressionParam);
			if (impressionUrlFromPrefs != null) {
				UrlLoader.fetch(impressionUrlFromPrefs, this, new AsyncHttpResponseHandler());
			}
			sendVastEventSignal("start");
		}
	}
	protected final void onStart() {
		super.onStart();
	}
	protected final void onResume() {
		super.onResume();
		// On later resumes, playback restarts after a 300 ms delay on the handler that onPause clears.
		if (!isFirstStart) {
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					videoView.start();
				}
			}, 300);
		} else {
				isFirstStart = false;
		}
		// Updates the skip controls and fires quartile events while the video plays
		final Runnable progressRunnable = new Runnable() {
            @Override
            public final void run() {
                try {
                	
                		// Example with skipMinDuration 15, skipShowAfter 5 and skipShowFor 10: a
                		// video of at least 15000 ms shows the notice below 5000 ms and the button
                		// strictly between 5000 and 15000 ms; after that both are hidden again.
                		if (skipMinDuration != -1 && videoView.getDuration() >= skipMinDuration*1000) {
                			if (videoView.getCurrentPosition() > (skipShowAfter*1000) && videoView.getCurrentPosition() < ((skipShowAfter*1000) + (skipShowFor*1000))) {
                				skipButton.setVisibility(View.VISIBLE);
                			} else {
                				skipButton.setVisibility(View.INVISIBLE);
                			}
                			if (videoView.getCurrentPosition() < (skipShowAfter*1000)) {
                				skipAnouncement.setVisibility(View.VISIBLE);
                			} else {
                				skipAnouncement.setVisibility(View.INVISIBLE);
                			}
                		} else {
                			skipButton.setVisibility(View.INVISIBLE);
                			skipAnouncement.setVisibility(View.INVISIBLE);
                		}
                		// Integer division drops fractions, and the floor is 1. At 2300 ms with
                		// skipShowAfter 5 the text says 3 seconds; past 5000 ms it stays at 1. The
                		// text is updated even while the notice is hidden.
                		int skipCountdown = Math.max(1, skipShowAfter - (videoView.getCurrentPosition() / 1000));
	                	String skipText = "You can skip this Ad in " + skipCountdown + " seconds.";
	                	skipAnouncement.setText(skipText);
                		// Example: duration 20000 and position 5100 give 0.255, which fires the
                		// first quartile. The checks are independent, so after a jump one tick can
                		// fire several quartiles, each sending its VAST event before its tracking
                		// URLs.
                		float videoProgress = (float)videoView.getCurrentPosition()/(float)videoDuration;
	                    if (videoProgress > .25 && !reachedFirstQuarter) {
	                    	reachedFirstQuarter = true;
	                    	sendVastEventSignal("firstquartile");
	                    	triggerUrls(trackingUrlFirstQuartile);
	                    }
	      
	                    if (videoProgress > .5 && !reachedHalf) {
	                    	reachedHalf = true;
	                    	sendVastEventSignal("midpoint");
	                    	triggerUrls(trackingUrlMidpoint);
	                    }
	  
	                    if (videoProgress > .75 && !reachedThirdQuarter) {
	                    	reachedThirdQuarter = true;
	                    	sendVastEventSignal("thirdquartile");
	                    	triggerUrls(trackingUrlThirdQuartile);
	                    }
                    
                } catch (Exception e) {
                        
                }finally {
                	// The finally block reposts the runnable even after a swallowed exception, also
                	// while the video is still preparing. onPause ends the loop, and the next
                	// onResume starts a new one.
                	if (videoView != null) {
                		handler.postDelayed(this, 500);
                	}
                }
            	
            }
        };
        // First tick one second after resuming; later ticks follow every 500 ms.
        handler.postDelayed(progressRunnable, 1000);
	}
	
	
	protected final void onPause() {
		super.onPause();
		// Saved so the next onPrepared can seek back here if the video is prepared again.
		videoPositionOnStop = videoView.getCurrentPosition();
		videoView.pause();
		// Ends the progress loop and a pending delayed start; onResume posts them again.
		handler.removeCallbacksAndMessages(null);
	}
	protected final void onStop() {
		super.onStop();
	}
	/**
	 * The listener hears the event name even when no VAST URL can be built; a null URL only logs.
	 */
	private void sendVastEventSignal(String eventName) {
		if (listener != null) {
			listener.onAdvertisingEventTracked(eventName);
		}
		String vastEventUrlFromPrefs = AdUrlHelper.buildVastEventUrl(vastEventUrlTemplateFromPrefs, zoneId, adId, eventName, addVasteventParam);
		if (vastEventUrlFromPrefs != null) {
			UrlLoader.fetch(vastEventUrlFromPrefs, this, new AsyncHttpResponseHandler());
		} else {
			Log.d("GAN Player", "vasteventurlFromPrefs is null");
		}
	}
	/**
	 * Back is ignored; finish is called only on skip, completion or error.
	 */
	@Override
    public final void onBackPressed() {
    	return;
    }
	/**
	 * Stores the live position rather than videoPositionOnStop, along with every tracking flag,
	 * under the keys restoreInstanceState reads.
	 */
	protected final void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("LOCATION", filename);
	    outState.putInt("POSITION", videoView.getCurrentPosition());
	    outState.putStringArray("impressionUrl", impressionUrl);
	    outState.putString("clickThroughUrl", clickThroughUrl);
	    outState.putStringArray("start", trackingUrlStart);
	    outState.putStringArray("firstquartile", trackingUrlFirstQuartile);
	    outState.putStringArray("midpoint", trackingUrlMidpoint);
	    outState.putStringArray("thirdquartile", trackingUrlThirdQuartile);
	    outState.putStringArray("complete", trackingUrlComplete);
	    outState.putStringArray("clickTrackingUrl", trackingClick);
	    outState.putString("ClickUrlTemplate", clickUrlTemplateFromPrefs);
	    outState.putString("ImpressionUrlTemplate", impressionUrlTemplateFromPrefs);
	    outState.putString("VastEventUrlTemplate", vastEventUrlTemplateFromPrefs);
	    outState.putBoolean("videoStartHasBeenTracked", videoStartHasBeenTracked);
	    outState.putBoolean("reachedFirstQuarter", reachedFirstQuarter);
	    outState.putBoolean("reachedHalf", reachedHalf);
	    outState.putBoolean("reachedThirdQuarter", reachedThirdQuarter);
	    outState.putString("zoneId", zoneId);
	    outState.putString("adId", adId);
	    outState.putString("addClick", addClickParam);
	    outState.putString("addImpression", addImpressionParam);
	    outState.putString("addVastevent", addVasteventParam);
	    outState.putInt("skipMinDuration", skipMinDuration);
	    outState.putInt("skipShowAfter", skipShowAfter);
	    outState.putInt("skipShowFor", skipShowFor);
	}
	public final void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
}
