/*
 * Keeps one shared manager that loads and shows interstitial and rewarded ads across several ad
 * SDKs, and forwards each SDK's events to Runnable callbacks registered by the app. init builds
 * the single instance. It reads the disabled-network list from preferences, sets up each SDK,
 * fills the name maps, then preloads both ad types. Vendor order per ad type comes from AppConfig:
 * either a JSON list or a primary, fallback and additional vendor chain. Per-vendor loading flags
 * stop duplicate load requests. The callback fields are shared by every SDK listener, which posts
 * them on a Handler 100 ms later. showAd shows the first ready vendor or, for a preload request,
 * loads vendors in turn and shows the first ad that arrives.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.weltadex.common.AppConfig;
import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeInterstitialEventListener;
import com.adincube.sdk.AdinCubeRewardedEventListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A single instance, created by init and returned by getInstance, owns all SDK objects, flags and
 * callbacks. Only lastAdType and the helper and preferences are kept at class level.
 */
public class AdNetworkManager {

	/**
	 * Ad format. Callback fields, config keys and SDK branches are chosen by this value.
	 */
	public enum AdType {INTERSTITIAL, REWARDED};
	/**
	 * VENDOR_ANY is a wildcard, not a real network: isAdReady and showAd expand it to the current
	 * vendor list for the ad type. It has no entry in either name map.
	 */
	enum AdVentor_t {VENDOR_ANY, VENDOR_ADMOB, VENDOR_FB, VENDOR_MOPUB, VENDOR_ADINCUBE, VENDOR_TAPDAQ, VENDOR_HYPRMX};

	// TODO: probably need to make this a map of some sort to support multiple ad types
	private static AdType		 								lastAdType					= AdType.REWARDED;

	/**
	 * Set by the constructor. Supplies the app context, the current activity, resource fallback
	 * ids and toasts to every method here.
	 */
	private static IAppHelper									appHelper					= null;
	private static final String									TAG							= "AdNetworkManager";
	private static final String									HYPRMX_TAG					= "HyprMX Ad";

	/**
	 * Stays null until init is called with a non-null helper, so getInstance returns null before
	 * that.
	 */
	private static AdNetworkManager								staticInstanceAdNetworkManager	= null;

	/**
	 * Lookup by exact, case-sensitive config string. An unknown name yields null, which
	 * loadVendorAd skips and isAdReady treats as not ready.
	 */
	private HashMap<String, AdVentor_t> 						vendorNameToAdVentorMap = null;
	/**
	 * Reverse lookup used for log and toast text. VENDOR_ANY maps to null.
	 */
	private EnumMap<AdVentor_t, String> 						adVendorToNameMap 		= null;
	

	/**
	 * These strings are what the vendor config keys and the disabled list must contain, matched
	 * case-sensitively, so "fb" would not resolve to VENDOR_FB.
	 */
	private static final String									NAME_ANY					= "any";
	private static final String									NAME_ADMOB					= "admob";
	private static final String									NAME_FB						= "FB";
	private static final String									NAME_MOPUB					= "mopub";
	private static final String									NAME_ADINCUBE				= "adincube";
	private static final String									NAME_TAPDAQ					= "tapdaq";
	private static final String									NAME_HYPRMX					= "hyprmx";

	/**
	 * Comma-joined vendor names such as ",adincube". A name counts as disabled when it appears
	 * anywhere in this string, because checks use contains.
	 */
	private static String										disabledAdNetworks			 = "";

	/**
	 * Preferences file that holds the disabled-network list and the HyprMX user id.
	 */
	public static final String 									AD_MGR_PREFS 				 = "admanager";
	private final static String  								PREF_DISABLED_AD_NETWORKS 	 = "disabled_ad_networks";
	/**
	 * Assigned in the constructor before initAdNetworks, which needs it in initAdincube and
	 * initHyprMx.
	 */
	private static SharedPreferences 							adManagerSharedPref			 = null;

	// Admob objects
	private InterstitialAd										mAdmobInterstitialAd		 = null;
	/**
	 * Created in initAdmob. isAdReady and showAd rely on it being set before use.
	 */
	private RewardedVideoAd										mAdmobRewardedVideoAd		 = null;
	/**
	 * Kept because each rewarded loadAd call takes the ad unit id again.
	 */
	private String												admobRewardedAdUnitId		= null;

	// FB objects
	private com.facebook.ads.InterstitialAd						mFBInterstitialAd			 = null;
    // HyprMx objects
    private Placement hyprMXInterstitialPlacement;
    /**
     * Both placements are replaced with a new placement and listener on every HyprMX load.
     */
    private Placement hyprMXRewardedPlacement;

	// Vendor-specific flags
	private boolean												isAdmobAdLoading			= false;
	/**
	 * Each flag is true from a load request until the SDK reports success or failure. While it is
	 * true, loadVendorAd sends no second request to that SDK.
	 */
	private boolean 											isFBAdLoading				= false;
	private boolean 											isMopubLoading				= false;
	private boolean 											isHyprMxLoading				= false;
    /**
     * Set only when HyprMX initialization succeeds. HyprMX loads are skipped until then.
     */
    private boolean 											isHyprMxInit				= false;

	// AdManager API callbacks
	private Runnable											onInterstitialAdLoadedCallback	= null;
	private Runnable											onInterstitialAdOpenedCallback	= null;
	private Runnable											onInterstitialAdClickedCallback	= null;
	private Runnable											onInterstitialAdClosedCallback	= null;

	/**
	 * Rewarded counterparts of the interstitial slots. onRewardedAdCompletedCallback fires when
	 * the reward is granted, separately from the close callback.
	 */
	private Runnable											onRewardedAdLoadedCallback	= null;
	private Runnable											onRewardedAdOpenedCallback	= null;
	private Runnable											onRewardedAdClickedCallback	= null;
	private Runnable 											onRewardedAdCompletedCallback	= null;
	private Runnable											onRewardedAdClosedCallback	= null;

	/**
	 * Holds the staggered vendor loads queued by loadAndDisplayAd, so the first loaded ad can
	 * cancel the loads still pending.
	 */
	private Handler												loadAndDisplayAdHandler			= null;


		/**
		 * Used when no primary vendor is configured or the configured one is disabled.
		 * getFallbackAdVendor also tries it as an alternative.
		 */
		private static AdVentor_t											defaultPrimaryAdVendor	= AdVentor_t.VENDOR_ADINCUBE;

	/**
	 * Order matters here: the helper and preferences must be set before initAdNetworks, because
	 * the SDK setup reads the context, the disabled list and the stored HyprMX id.
	 */
	private AdNetworkManager(IAppHelper appHelper) {
		AdNetworkManager.appHelper = appHelper;
		adManagerSharedPref  = appHelper.getAppContext().getSharedPreferences(
				AD_MGR_PREFS, Context.MODE_PRIVATE);
		// An empty default means no network starts out disabled.
		disabledAdNetworks = adManagerSharedPref.getString(PREF_DISABLED_AD_NETWORKS, "");

		initAdNetworks();

		vendorNameToAdVentorMap = new HashMap<>();
		vendorNameToAdVentorMap.put(NAME_ADMOB, AdVentor_t.VENDOR_ADMOB);
		vendorNameToAdVentorMap.put(NAME_FB, AdVentor_t.VENDOR_FB);
		vendorNameToAdVentorMap.put(NAME_MOPUB, AdVentor_t.VENDOR_MOPUB);
		vendorNameToAdVentorMap.put(NAME_ADINCUBE, AdVentor_t.VENDOR_ADINCUBE);
		vendorNameToAdVentorMap.put(NAME_TAPDAQ, AdVentor_t.VENDOR_TAPDAQ);
        vendorNameToAdVentorMap.put(NAME_HYPRMX, AdVentor_t.VENDOR_HYPRMX);

		adVendorToNameMap = new EnumMap<>(AdVentor_t.class);
		adVendorToNameMap.put(AdVentor_t.VENDOR_ADMOB, NAME_ADMOB);
		adVendorToNameMap.put(AdVentor_t.VENDOR_FB, NAME_FB);
		adVendorToNameMap.put(AdVentor_t.VENDOR_MOPUB, NAME_MOPUB);
		adVendorToNameMap.put(AdVentor_t.VENDOR_ADINCUBE, NAME_ADINCUBE);
		adVendorToNameMap.put(AdVentor_t.VENDOR_TAPDAQ, NAME_TAPDAQ);
        adVendorToNameMap.put(AdVentor_t.VENDOR_HYPRMX, NAME_HYPRMX);

	}

	public static AdNetworkManager getInstance() {
		return staticInstanceAdNetworkManager;
	}

	public static IAppHelper getAppHelper() {
		return appHelper;
	}

	/**
	 * Returns null for VENDOR_ANY, which has no map entry.
	 */
	public String getNameForAdVendor(AdVentor_t adVentor) {
		return adVendorToNameMap.get(adVentor);
	}

	/**
	 * Case-sensitive exact match. Returns null for any name not in the map, including ones with
	 * extra spaces.
	 */
	public AdVentor_t getAdVendorFromName(String adVendorName) {
		return vendorNameToAdVentorMap.get(adVendorName);
	}
	
	/**
	 * Every id getter follows the same rule: a value in AppConfig wins, and the bundled resource
	 * from appHelper is the fallback when the key is absent.
	 */
	public String getMoPubAdUnitId(AdType adType) {

		if (adType == AdType.REWARDED) {
			String temp = AppConfig.getString("mopub_rewarded_id", null);
			return (temp == null) ? appHelper.getResource_mopub_rewarded_ad_unit_id() : temp;
		} else { // AdType.INTERSTITIAL
			String temp = AppConfig.getString("mopub_interstitial_id", null);
			return (temp == null) ? appHelper.getResource_mopub_interstitial_ad_unit_id() : temp;
		}
	}

	public String getAdMobAdUnitId(AdType adType) {

		if (adType == AdType.REWARDED) {
			String temp = AppConfig.getString("admob_rewarded_id", null);
			return (temp == null) ? appHelper.getResource_admob_rewarded_ad_unit_id() : temp;
		} else { // AdType.INTERSTITIAL
			String temp = AppConfig.getString("admob_interstitial_id", null);
			return (temp == null) ? appHelper.getResource_admob_interstitial_ad_unit_id() : temp;
		}
	}

    /**
     * One AdinCube key serves both ad types. adType is not consulted, and the value is passed to
     * AdinCube.setAppKey.
     */
    public String getAdinCubeAdUnitId(AdType adType) {
        String temp = AppConfig.getString("adincube_interstitial_id", null);
        return (temp == null) ? appHelper.getResource_adincube_interstitial_ad_unit_id() : temp;
    }

    /**
     * Both branches read the same config key. Only the resource fallback differs by type, and
     * initHyprMx passes the REWARDED result to HyprMX initialization.
     */
    public String getHyprMXAdUnitId(AdType adType) {
        if (adType == AdType.REWARDED) {
            String temp = AppConfig.getString("hyprmx_app_id", null);
            return (temp == null) ? appHelper.getResource_hyprmx_rewarded_ad_unit_id() : temp;
        } else { // AdType.INTERSTITIAL
            String temp = AppConfig.getString("hyprmx_app_id", null);
            return (temp == null) ? appHelper.getResource_hyprmx_interstitial_ad_unit_id() : temp;
        }
    }

	/**
	 * Only interstitials have a Facebook id. Any other type returns null.
	 */
	public String getFacebookAdUnitId(AdType adType) {

		if (adType == AdType.INTERSTITIAL) {
			String temp = AppConfig.getString("facebook_interstitial_id", null);
			return (temp == null) ? appHelper.getResource_fb_interstitial_ad_unit_id() : temp;
		}
		return null;
	}

	public String getTapdaqApplicationId() {
		String temp = AppConfig.getString("tapdaq_application_id", null);
		return (temp == null) ? appHelper.getResource_tapdaq_application_id() : temp;
	}

	public String getTapdaqClientKey() {
		String temp = AppConfig.getString("tapdaq_client_key", null);
		return (temp == null) ? appHelper.getResource_tapdaq_client_key() : temp;
	}

	/**
	 * Static and video interstitials use separate config keys and resource fallbacks.
	 */
	public String getTapdaqInterstitialAdUnitId(boolean isVideoInterstitial) {

		if (! isVideoInterstitial) {
			String temp = AppConfig.getString("tapdaq_interstitial_static_id", null);
			return (temp == null) ? appHelper.getResource_tapdaq_interstitial_static_ad_unit_id() : temp;
		}else {
			String temp = AppConfig.getString("tapdaq_interstitial_video_id", null);
			return (temp == null) ? appHelper.getResource_tapdaq_interstitial_video_ad_unit_id() : temp;
		}
	}

	public String getTapdaqRewardedAdUnitId() {
		String temp = AppConfig.getString("tapdaq_rewarded_id", null);
		return (temp == null) ? appHelper.get_Resource_tapdaq_rewarded_ad_unit_id() : temp;
	}

    /**
     * Runs once: later calls, and calls with a null helper, do nothing. After construction it
     * requests both ad types so an ad may be ready before the first showAd.
     */
    public static void init(IAppHelper appHelper) {
        if (staticInstanceAdNetworkManager == null && appHelper != null){
            staticInstanceAdNetworkManager = new AdNetworkManager(appHelper);
            // Preload an ad during init
            staticInstanceAdNetworkManager.loadAd(AdType.INTERSTITIAL);
            staticInstanceAdNetworkManager.loadAd(AdType.REWARDED);
        }
    }

	/**
	 * Registers a one-shot loaded callback, then queues a load for each current vendor 3 s apart,
	 * starting at 0. For example, the list [adincube, admob, FB] loads at 0, 3000 and 6000 ms. If
	 * admob's ad arrives at 4 s, the callback cancels the FB load and shows the first ready ad.
	 * This replaces any loaded callback the app had registered for the type.
	 */
	private void loadAndDisplayAd ( final AdType adType ) {
		onAdLoaded ( adType, new Runnable() {
			@Override
			public void run() {
				Log.d (TAG, "loadAndDisplayAd");

				// Clearing the slot makes the callback fire once and tells the queued Runnables
				// below to stop loading.
				if ( adType == AdType.INTERSTITIAL) {
					onInterstitialAdLoadedCallback = null;
				}
				else if ( adType == AdType.REWARDED) {
					onRewardedAdLoadedCallback = null;
				}

				// Drops loads not yet run, so vendors later in the list are not requested after an
				// ad has arrived.
				if (loadAndDisplayAdHandler != null) {
					loadAndDisplayAdHandler.removeCallbacksAndMessages(null);
					loadAndDisplayAdHandler = null;
				}
				showAd ( AdVentor_t.VENDOR_ANY, adType );
			}
		});

		int delay = 0;
		// A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
		// that has one, such as the main thread.
		loadAndDisplayAdHandler = new Handler();

		// Stagger the vendor loads 3 seconds apart until one of them delivers an ad
		AdVentor_t [] vendorArray = getCurrentAdVendorsForAdType (adType);
		for (final AdVentor_t vendor: vendorArray) {
			loadAndDisplayAdHandler.postDelayed(new Runnable() {
				public void run() {
					// A queued load goes ahead only while the loaded callback is still set, that
					// is, while no ad has arrived yet.
					if (	(adType == AdType.INTERSTITIAL && onInterstitialAdLoadedCallback != null) ||
							(adType == AdType.REWARDED && onRewardedAdLoadedCallback != null) ) {
					    loadVendorAd ( vendor, adType );
                    }
					}
			} , delay);
			delay = delay + 3000;
		}
		
	}

	/**
	 * Requests every current vendor at once with no delay. loadVendorAd skips vendors that already
	 * have an ad or a load in flight.
	 */
	public void loadAd ( AdType adType ) {

		AdVentor_t [] vendorArray = getCurrentAdVendorsForAdType (adType);
		for (AdVentor_t vendor: vendorArray) {
			loadVendorAd ( vendor, adType );
        }
	}
	
	/**
	 * Starts one SDK load for a vendor and type. A null vendor, or one whose ad is already ready,
	 * returns at once. Vendor and type pairs without a branch below do nothing.
	 */
	private void loadVendorAd ( AdVentor_t adVendor, AdType adType ) {

		if (adVendor == null) return;

		if (isAdReady(adVendor, adType)) return;

		AdRequest request;
		switch (adVendor) {
            //Remove the Proguard comment below if Adincube is not in use
            //noinspection ProguardStringCluring
			case VENDOR_ADINCUBE:
				Log.d(TAG, "Loading Adincube Ad, type:" + adType);
				// Only rewarded ads are fetched here. No AdinCube interstitial request is made in
				// this branch.
				if (adType == AdType.REWARDED && ! AdinCube.Rewarded.isReady(appHelper.getCurrentActivity()) ) {
					AdinCube.Rewarded.fetch(appHelper.getCurrentActivity());
				}
				break;
			case VENDOR_ADMOB:

				if (adType == AdType.INTERSTITIAL) {
					// The flag is cleared by the listener's onAdLoaded or onAdFailedToLoad. The
					// catch below clears it if loadAd throws before any event arrives.
					if (!isAdmobAdLoading && !mAdmobInterstitialAd.isLoaded()) {
						Log.d(TAG, "Loading Admob Ad, type:" + adType);
						isAdmobAdLoading = true;

						request = new AdRequest.Builder()
								.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
								.build();
						try {
							mAdmobInterstitialAd.loadAd(request);
						} catch (Exception e) {
							isAdmobAdLoading = false;
							Log.e(TAG, "Exception loading Admob ad: " + e.getMessage());
						}

					}
				} else if (adType == AdType.REWARDED) {
					// Rewarded AdMob loads use no loading flag. isLoaded is the only guard against
					// repeat requests.
					if (! mAdmobRewardedVideoAd.isLoaded()) {
						mAdmobRewardedVideoAd.loadAd(admobRewardedAdUnitId, new AdRequest.Builder().build());
					}
				}
				break;
			case VENDOR_HYPRMX:
                // isHyprMxLoading is shared by both ad types, so a rewarded load in flight also
                // holds back an interstitial load. Nothing runs until initialization has
                // completed.
                if (adType == AdType.REWARDED && ! isHyprMxLoading && isHyprMxInit) {
                    Log.d(TAG, "Loading HyprMx Ad, type:" + adType);
					isHyprMxLoading = true;
                    // A fresh placement and listener replace the previous ones, so isAdReady and
                    // showAd always look at the latest placement.
                    hyprMXRewardedPlacement = HyprMX.INSTANCE.getPlacement("Rewarded");
                    hyprMXRewardedPlacement.setPlacementListener(new RewardedPlacementListener() {
                        @Override
                        public void onAdRewarded(Placement placement, String reward, int offerId) {
                            Log.d(HYPRMX_TAG, "HyprMX rewarded completed");
							// Recording REWARDED when the reward is granted lets getLastAdType
							// report the last ad the user finished.
							lastAdType = AdType.REWARDED;
							isHyprMxLoading = false;
                            if (onRewardedAdCompletedCallback != null){
                                (new Handler()).postDelayed(onRewardedAdCompletedCallback, 100);
                            }
                        }
                        @Override
                        public void onAdStarted(Placement placement) {
                            Log.d(HYPRMX_TAG, "HyprMX rewarded shown");
                            if (onRewardedAdOpenedCallback != null){
                                (new Handler()).postDelayed(onRewardedAdOpenedCallback, 100);
                            }
                        }

                        @Override
                        public void onAdClosed(Placement placement, boolean offerCompleted) {
                            Log.d(HYPRMX_TAG, "HyprMX rewarded closed");

                            // Clearing the flag on close lets the next rewarded load start.
                            isHyprMxLoading = false;
                            if (onRewardedAdClosedCallback != null){
                                (new Handler()).postDelayed(onRewardedAdClosedCallback, 100);
                            }
                        }

                        @Override
                        public void onAdDisplayError(Placement placement, HyprMXErrors error) {
							isHyprMxLoading = false;
                            Log.e(HYPRMX_TAG, "HyprMX rewarded error: in display ");
                        }

                        @Override
                        public void onAdAvailable(Placement placement) {
							// The flag is cleared on every load or display outcome. Once the ad is
							// available, isAdReady sees it through isAdAvailable.
							isHyprMxLoading = false;
                            Log.e(HYPRMX_TAG, "HyprMX rewarded ad loaded");
                        }

                        @Override
                        public void onAdNotAvailable(Placement placement) {
							isHyprMxLoading = false;
                            Log.e(HYPRMX_TAG, "HyprMX rewarded error: in load");
                        }
                    }).loadAd();
                } else if (adType == AdType.INTERSTITIAL && ! isHyprMxLoading && isHyprMxInit) {
                    // The interstitial listener mirrors the rewarded one, but it sets lastAdType
                    // when the ad closes, since there is no reward event.
                    hyprMXInterstitialPlacement = HyprMX.INSTANCE.getPlacement("Interstitial");
                    hyprMXInterstitialPlacement.setPlacementListener(new PlacementListener() {
                        @Override
                        public void onAdStarted(Placement placement) {
                            Log.d(HYPRMX_TAG, "HyprMX interstitial shown");
                            if (onInterstitialAdOpenedCallback != null){
                                (new Handler()).postDelayed(onInterstitialAdOpenedCallback, 100);
                            }
                        }

                        @Override
                        public void onAdClosed(Placement placement, boolean offerCompleted) {
                            Log.d(HYPRMX_TAG, "HyprMX interstitial dismissed");
                            lastAdType = AdType.INTERSTITIAL;
                            isHyprMxLoading = false;
                            if (onInterstitialAdClosedCallback != null){
                                (new Handler()).postDelayed(onInterstitialAdClosedCallback, 100);
                            }
                        }

                        @Override
                        public void onAdDisplayError(Placement placement, HyprMXErrors error) {
                            Log.e(HYPRMX_TAG, "HyprMX Interstitial Ad display error ");
                            isHyprMxLoading = false;
                        }

                        @Override
                        public void onAdAvailable(Placement placement) {
                            Log.e(HYPRMX_TAG, "HyprMX Interstitial Ad loaded ");
                            isHyprMxLoading = false;
                        }

                        @Override
                        public void onAdNotAvailable(Placement placement) {
                            Log.e(HYPRMX_TAG, "HyprMX Interstitial Ad load error ");
                            isHyprMxLoading = false;
                        }
                    }).loadAd();
                }
				break;
			case VENDOR_FB:
				if (adType == AdType.INTERSTITIAL) {
					// The flag can stay true well after a failed load, because onError delays
					// clearing it for some error codes (see initFacebook).
					if (!isFBAdLoading && !mFBInterstitialAd.isAdLoaded()) {
						Log.d(TAG, "Loading FB Ad, type:" + adType);
						isFBAdLoading = true;
                        try {
                            mFBInterstitialAd.loadAd();
                        } catch (Exception e) {
                            isFBAdLoading = false;
                            Log.e(TAG, "Exception loading FB ad: " + e.getMessage());
                        }
					}
				}
				break;
		}
		
	}

	/**
	 * A null vendor is never ready. VENDOR_ANY is ready when any vendor in the current list is. If
	 * none is, it falls into the switch, which has no case for it, and returns false. Pairs with
	 * no branch, such as FB rewarded, are also false.
	 */
	private boolean isAdReady ( AdVentor_t adVentor, AdType adType ) {

		if (adVentor == null) return false;

		if (adVentor == AdVentor_t.VENDOR_ANY) {
			// Recursively check all of the current vendors
			AdVentor_t [] vendorArray = getCurrentAdVendorsForAdType (adType);
			for (AdVentor_t vendor: vendorArray) {
				if (isAdReady(vendor, adType)) {
					return true;
				}
			}
		}

		switch (adVentor) {
            //Remove the Proguard comment below if Adincube is not in use
            //noinspection ProguardStringCluring
			case VENDOR_ADINCUBE:
				if (adType == AdType.INTERSTITIAL) {
					// The current activity is passed to the SDK check, while the null guard tests
					// the app context.
					return (appHelper.getAppContext() != null && AdinCube.Interstitial.isReady(appHelper.getCurrentActivity()));
				} else if (adType == AdType.REWARDED) {
					return (appHelper.getAppContext() != null && AdinCube.Rewarded.isReady(appHelper.getCurrentActivity()));
				}
				break;
			case VENDOR_ADMOB:
				if (adType == AdType.INTERSTITIAL) return (mAdmobInterstitialAd != null && mAdmobInterstitialAd.isLoaded());
				else if (adType == AdType.REWARDED) return (mAdmobRewardedVideoAd != null && mAdmobRewardedVideoAd.isLoaded());
				break;
            case VENDOR_HYPRMX:
                if (adType == AdType.REWARDED) {
                    return (hyprMXRewardedPlacement != null && hyprMXRewardedPlacement.isAdAvailable());
                } else if (adType == AdType.INTERSTITIAL) {
                   return (hyprMXInterstitialPlacement != null && hyprMXInterstitialPlacement.isAdAvailable());
                }
                break;
			case VENDOR_FB:
				if (adType == AdType.INTERSTITIAL) return (mFBInterstitialAd != null && mFBInterstitialAd.isAdLoaded());
				break;
		}
		return false;
	}

	/**
	 * Builds its answer from the primary, fallback and additional vendors even when a JSON network
	 * list is configured. It can therefore disagree with the list that showAd and loadAd use.
	 */
	public boolean isAdReady ( AdType adType ) {

		// Determine whether there is a vendor which is ready for the current adType
		// We have to check the primary and fallback vendor since those can change based on settings
		AdVentor_t primary = getPrimaryAdVendor();
		if (isAdReady( primary, adType ))
			return true;

		// The fallback may be null when it cannot differ from the primary. The null case returns
		// false.
		AdVentor_t fallback = getFallbackAdVendor();
		if (isAdReady( fallback, adType ))
			return true;

		// Now iterate through our additional vendors (if there are any)
		AdVentor_t [] vendors = getAdditionalAdVendors();
		if (vendors.length > 0) {
			for (AdVentor_t vendor: vendors) {
				if (isAdReady( vendor, adType )) return true;
			}
		}

		return false;
	}

	/**
	 * Shows an ad from one vendor and reports whether a show call was made. With VENDOR_ANY it
	 * takes the first ready vendor in list order and returns true once one is found. If none is
	 * ready, the not-ready check below returns false.
	 */
	private boolean showAd(final AdVentor_t adVentor, final AdType adType) {

		if (adVentor == AdVentor_t.VENDOR_ANY) {
			// Recursively figure out which vendor to use
			AdVentor_t [] vendorArray = getCurrentAdVendorsForAdType (adType);
			for (AdVentor_t vendor: vendorArray) {
				if (isAdReady(vendor, adType)) {
					showAd(vendor, adType);
					return true;
				}
			}
		}

		// Also reached by VENDOR_ANY when nothing was ready, in which case the logged name is
		// null.
		if ( !isAdReady (adVentor, adType)) {
			Log.d(TAG, "showAd:" + getNameForAdVendor(adVentor) + " ad not ready");
			return false;
		}

		// In debug ad mode a toast names the vendor and type. It is posted to the current thread's
		// Looper, so it appears after this call returns.
		if (AppConfig.isInDebugAdMode())  { // Show a toast when ad show is triggered
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					appHelper.showToast("Displayed: " + getNameForAdVendor(adVentor) + ": " + String.valueOf(adType));
				}
			});
		}

		switch (adVentor) {
            //Remove the Proguard comment below if Adincube is not in use
            //noinspection ProguardStringCluring
			case VENDOR_ADINCUBE:
				if (adType == AdType.INTERSTITIAL) {
					AdinCube.Interstitial.show(appHelper.getCurrentActivity());
				} else if (adType == AdType.REWARDED) {
					AdinCube.Rewarded.show(appHelper.getCurrentActivity());
				} else {
					Log.e(TAG, "showAd: ad type(" + adType + ") is not supported on this network (" +
							getNameForAdVendor(adVentor) + ")");
					return false;
				}
				break;
			case VENDOR_ADMOB:
				if (adType == AdType.INTERSTITIAL) {
					mAdmobInterstitialAd.show();
				} else if (adType == AdType.REWARDED) {
					mAdmobRewardedVideoAd.show();
				} else {
					Log.e(TAG, "showAd: ad type(" + adType + ") is not supported on this network (" +
							getNameForAdVendor(adVentor) + ")");
					return false;
				}
				break;
            case VENDOR_HYPRMX:
                // HyprMX checks availability again here. A placement that lost its ad falls into
                // the unsupported branch and returns false.
                if (adType == AdType.INTERSTITIAL && hyprMXInterstitialPlacement.isAdAvailable()) {
                    hyprMXInterstitialPlacement.showAd();
                } else if (adType == AdType.REWARDED && hyprMXRewardedPlacement.isAdAvailable()) {
                    hyprMXRewardedPlacement.showAd();
                } else {
                    Log.e(TAG, "showAd: ad type(" + adType + ") is not supported on this network (" +
                            getNameForAdVendor(adVentor) + ")");
                    return false;
                }
                break;
			case VENDOR_FB:
				if (adType == AdType.INTERSTITIAL) {
					mFBInterstitialAd.show();
				} else {
					Log.e(TAG, "showAd: ad type(" + adType + ") is not supported on this network (" +
							getNameForAdVendor(adVentor) + ")");
					return false;
				}
				break;
			default :
				Log.e(TAG, "showAd: Unknown ad vendor:" + getNameForAdVendor(adVentor));
				return false;
		}
		Log.d ( TAG, "Displayed ad from:" + getNameForAdVendor(adVentor) );
		return true;
	}

	/**
	 * Entry point for the app: it shows a ready ad if there is one. If none is ready and isPreload
	 * is true, it starts the staggered load-then-show. If isPreload is false, nothing happens and
	 * no callback fires.
	 */
	void showAd ( AdType adType, boolean isPreload ) {
		// Find a vendor with an ad, and show it
		if (showAd (AdVentor_t.VENDOR_ANY, adType) == true)
			return;

		if (isPreload) {
			// Nothing was ready, so load an ad and show it once it arrives
			loadAndDisplayAd(adType);
		}
	}

	/**
	 * Each registration replaces the slot for its ad type, and that slot is used by every vendor's
	 * listener. Calling one with a null Runnable turns that notification off.
	 */
	void onAdClosed ( AdType adType, Runnable onAdClosed ) {

		if ( adType == AdType.INTERSTITIAL) {
			onInterstitialAdClosedCallback = onAdClosed;
		} else if ( adType == AdType.REWARDED) {
			onRewardedAdClosedCallback = onAdClosed;
		}
	}

	/**
	 * Fires when a rewarded ad grants its reward, whichever SDK delivered it.
	 */
	void onRewardCompleted ( Runnable onCompleted ) {
			onRewardedAdCompletedCallback = onCompleted;
	}

	void onAdOpened( AdType adType, Runnable onAdOpened ) {
		if ( adType == AdType.INTERSTITIAL) {
			onInterstitialAdOpenedCallback = onAdOpened;
		} else if ( adType == AdType.REWARDED) {
			onRewardedAdOpenedCallback = onAdOpened;
		}
	}

	void onAdClicked (  AdType adType,  Runnable onAdClicked ) {
		if ( adType == AdType.INTERSTITIAL) {
			onInterstitialAdClickedCallback = onAdClicked;
		} else if ( adType == AdType.REWARDED) {
			onRewardedAdClickedCallback = onAdClicked;
		}
	}

	/**
	 * loadAndDisplayAd also uses this slot, so a preload request overwrites an app-registered
	 * loaded callback for the same type.
	 */
	void onAdLoaded (  AdType adType, Runnable onAdLoaded ) {

		if ( adType == AdType.INTERSTITIAL) {
			onInterstitialAdLoadedCallback = onAdLoaded;
		} else if ( adType == AdType.REWARDED) {
			onRewardedAdLoadedCallback = onAdLoaded;
		}
	}

	/**
	 * Creates the AdMob interstitial with its ad unit id and listener, then sets up the rewarded
	 * instance and starts its first load. The interstitial is not loaded here; init's loadAd call
	 * requests it.
	 */
	private void initAdmob() {

		Log.d(TAG, "Initializing Admob");

		if (appHelper != null) {
			mAdmobInterstitialAd = new InterstitialAd(appHelper.getAppContext());
			mAdmobInterstitialAd.setAdUnitId(getAdMobAdUnitId(AdType.INTERSTITIAL));
			// Each SDK event is forwarded to the matching shared callback. Leaving the application
			// counts as a click.
			mAdmobInterstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {
					Log.d(TAG, "Admob interstitial dismissed");
					lastAdType = AdType.INTERSTITIAL;
					if (onInterstitialAdClosedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdClosedCallback, 100);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.e(TAG, "Admob interstitial Failed to load. Error code:" + errorCode);
					// Clearing the flag on failure lets the next loadAd call try AdMob again.
					isAdmobAdLoading = false;
				}

				@Override
				public void onAdLoaded() {
					Log.d(TAG, "Admob interstitial Loaded");
					isAdmobAdLoading = false;
					if (onInterstitialAdLoadedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdLoadedCallback, 100);
					}
				}

				@Override
				public void onAdOpened() {
					Log.d(TAG, "Admob interstitial shown");
					if (onInterstitialAdOpenedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdOpenedCallback, 100);
					}
				}

				@Override
				public void onAdLeftApplication() {
					Log.d(TAG, "Admob interstitial Clicked (Left Application)");
					if (onInterstitialAdClickedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdClickedCallback, 100);
					}
				}
			}); // End AdListener

			// Rewarded video ad
			admobRewardedAdUnitId = getAdMobAdUnitId(AdType.REWARDED);
			// The rewarded object comes from MobileAds rather than a constructor. Its ad unit id
			// is given on each loadAd call, not set on the object.
			mAdmobRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(appHelper.getAppContext());

			mAdmobRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
				@Override
				public void onRewardedVideoAdLoaded() {
					Log.d(TAG, "Admob rewarded Loaded");
					if (onRewardedAdLoadedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdLoadedCallback, 100);
					}
				}

				@Override
				public void onRewardedVideoAdOpened() {
					Log.d(TAG, "Admob rewarded opened");
					if (onRewardedAdOpenedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdOpenedCallback, 100);
					}
				}

				@Override
				public void onRewardedVideoStarted() {
					Log.d(TAG, "Admob rewarded started");
				}

				@Override
				public void onRewardedVideoAdClosed() {
					Log.d(TAG, "Admob rewarded closed");
					if (onRewardedAdClosedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdClosedCallback, 100);
					}
				}

				@Override
				public void onRewarded(RewardItem rewardItem) {
					Log.d(TAG, "Admob rewarded completed");
					// lastAdType becomes REWARDED only when the reward is granted. Closing a
					// rewarded ad without a reward leaves it unchanged.
					lastAdType = AdType.REWARDED;
					if (onRewardedAdCompletedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdCompletedCallback, 100);
					}
				}

				@Override
				public void onRewardedVideoAdLeftApplication() {
					Log.d(TAG, "Admob rewarded clicked");
				}

				@Override
				public void onRewardedVideoAdFailedToLoad(int errorCode) {
					Log.e(TAG, "Admob rewarded video load error: " + errorCode);
				}

				@Override
				public void onRewardedVideoCompleted() {
					Log.e(TAG, "Admob rewarded video completed ");
				}


			}); // End RewardedVideoAdListener

			AdRequest request = new AdRequest.Builder()
					.addTestDevice("97807FAD06B2C2890E442CE3766DDEDE")
					.build();
			mAdmobRewardedVideoAd.loadAd(admobRewardedAdUnitId, request);

		}
	}

	/**
	 * Creates the Facebook interstitial and its listener. No load is requested here, and rewarded
	 * ads are not set up for this SDK.
	 */
	private void initFacebook() {

		Log.d(TAG, "Initializing Facebook");

		if (appHelper != null) {
			mFBInterstitialAd = new com.facebook.ads.InterstitialAd(appHelper.getAppContext(), getFacebookAdUnitId(AdType.INTERSTITIAL));
			mFBInterstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onError(Ad ad, AdError adError) {

					Log.e(TAG, "FB Ad load error (" + adError.getErrorCode() + "):" + adError.getErrorMessage());

					// Determine if we should re-try the load after an interval
					boolean reTryAfterInterval  = false;
					boolean reEnableAfter30Min = false;
					if (adError.getErrorCode() == 1002) {
						reEnableAfter30Min = true;
					} else if (adError.getErrorCode() == 2000 || adError.getErrorCode() == 2001
							|| adError.getErrorCode() == 1001) {
						reTryAfterInterval = true;
					} else {
						isFBAdLoading = false;
					}

					if (reEnableAfter30Min) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								isFBAdLoading = false;
							}
						}, 1800000 ); // 30 mins
					} else if (reTryAfterInterval) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								isFBAdLoading = false;
							}
						}, 30000 ); // 30 seconds
					}
				}

				@Override
				public void onAdLoaded(Ad ad) {
					Log.d(TAG, "FB Ad Loaded");
					// Clearing the flag and posting the loaded callback lets a pending
					// loadAndDisplayAd show this ad.
					isFBAdLoading = false;
					if (onInterstitialAdLoadedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdLoadedCallback, 100);
					}
				}

				@Override
				public void onAdClicked(Ad ad) {
					Log.d(TAG, "FB Ad Clicked");
					if (onInterstitialAdClickedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdClickedCallback, 100);
					}
				}

				@Override
				public void onLoggingImpression(Ad ad) {
				}

				@Override
				public void onInterstitialDisplayed(Ad ad) {
					Log.d(TAG, "FB Ad shown");
					if (onInterstitialAdOpenedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdOpenedCallback, 100);
					}
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {

					Log.d(TAG, "FB Ad dismissed");

					// An interstitial counts as the last ad once it is dismissed.
					lastAdType = AdType.INTERSTITIAL;
					if (onInterstitialAdClosedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdClosedCallback, 100);
					}
				}
			});
		}
	}

	/**
	 * Reads a random UUID user id from preferences, creating and storing it on first run so the
	 * same id is sent on later launches. Initialization is asynchronous. Success sets isHyprMxInit
	 * and requests a rewarded ad. Failure leaves the flag false, so every HyprMX load is skipped
	 * for this run.
	 */
	private void initHyprMx() {
        final SharedPreferences sharedPreferences  = adManagerSharedPref;
        String userId = sharedPreferences.getString("hyprUserId", null);
        if(userId == null) {
            userId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("hyprUserId", userId).apply();
        }
        final ConsentStatus consentStatus = ConsentStatus.CONSENT_GIVEN;
        HyprMX.INSTANCE.initialize(appHelper.getAppContext(), getHyprMXAdUnitId(AdType.REWARDED), userId, consentStatus, new HyprMXIf.HyprMXInitializationListener() {
            @Override
            public void initializationComplete() {
                Log.d(HYPRMX_TAG, "init success");
                isHyprMxInit  = true;
                loadVendorAd(AdVentor_t.VENDOR_HYPRMX, AdType.REWARDED);
            }
            @Override
            public void initializationFailed() {
                Log.d(HYPRMX_TAG, "init failed");
            }
        }
        );
    }

	private void initAdincube() {
		//Adincube is an optional ad network, we need to check if the library has been included
		try {
			// The false argument checks that the class exists without running its static
			// initializer. A missing class means the AdinCube library is not in the build.
			Class.forName("com.adincube.sdk.AdinCube", false, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) { //in case the library was not included, don't use this ad network
			// The contains guard stops repeated launches from appending the name again. An empty
			// list becomes ",adincube", and it is stored so primary and fallback selection skip
			// AdinCube.
			if (!disabledAdNetworks.contains(NAME_ADINCUBE)) {
				disabledAdNetworks = disabledAdNetworks + "," + NAME_ADINCUBE;
				adManagerSharedPref.edit().putString(PREF_DISABLED_AD_NETWORKS, disabledAdNetworks).apply();
			}
			Log.d(TAG, "Adincube is disabled.");
			return;
		}

        if (appHelper != null) {
			Log.d(TAG, "Initializing Adincube interstitial");

			// The consent prompt needs an Activity, so it is skipped when none is current.
			if (appHelper.getCurrentActivity() != null) {
				AdinCube.UserConsent.ask(appHelper.getCurrentActivity());
			}
			// The AdinCube key is set before the listeners and init, so the SDK knows the app key
			// when init runs.
			AdinCube.setAppKey(getAdinCubeAdUnitId(AdType.INTERSTITIAL));
			AdinCube.Interstitial.setEventListener(new AdinCubeInterstitialEventListener() {
				@Override
				public void onError(String error) {
					Log.e(TAG, "Adincube Ad load error: " + error);
				}

				@Override
				public void onAdShown() {
					Log.d(TAG, "Adincube interstitial shown");
					if (onInterstitialAdOpenedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdOpenedCallback, 100);
					}
				}

				@Override
				public void onAdHidden() {
					Log.d(TAG, "Adincube interstitial dismissed");
					lastAdType = AdType.INTERSTITIAL;
					if (onInterstitialAdClosedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdClosedCallback, 100);
					}
				}

				@Override
				public void onAdClicked() {
					Log.d(TAG, "Adincube interstitial Clicked");
					if (onInterstitialAdClickedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdClickedCallback, 100);
					}
				}

				@Override
				public void onAdCached() {
					Log.d(TAG, "Adincube interstitial Loaded");
					if (onInterstitialAdLoadedCallback != null) {
						(new Handler()).postDelayed(onInterstitialAdLoadedCallback, 100);
					}
				}
			});

			// Interstitial init and the rewarded fetch below both use whatever activity is current
			// at construction time.
			AdinCube.Interstitial.init(getAppHelper().getCurrentActivity());

			AdinCube.Rewarded.setEventListener(new AdinCubeRewardedEventListener() {
				@Override
				public void onAdFetched() {
					Log.d(TAG, "Adincube rewarded fetched");
					if (onRewardedAdLoadedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdLoadedCallback, 100);
					}
				}

				@Override
				public void onAdShown() {
					Log.d(TAG, "Adincube rewarded shown");
					if (onRewardedAdOpenedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdOpenedCallback, 100);
					}
				}

				@Override
				public void onError(String error) {
					Log.e(TAG, "Adincube rewarded error: " + error);
				}

				@Override
				public void onAdClicked() {
					Log.d(TAG, "Adincube rewarded clicked");
					if (onRewardedAdClickedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdClickedCallback, 100);
					}
				}

				@Override
				public void onAdHidden() {
					Log.d(TAG, "Adincube rewarded closed");
					if (onRewardedAdClosedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdClosedCallback, 100);
					}
				}

				@Override
				public void onAdCompleted() {
					Log.d(TAG, "Adincube rewarded completed");
					lastAdType = AdType.REWARDED;
					if (onRewardedAdCompletedCallback != null) {
						(new Handler()).postDelayed(onRewardedAdCompletedCallback, 100);
					}
				}
			});

			// Starts the first rewarded fetch. Later fetches come from loadVendorAd when no
			// rewarded ad is ready.
			AdinCube.Rewarded.fetch(getAppHelper().getCurrentActivity());
		}

	}

		/**
		 * Runs each SDK setup once, from the constructor. AdinCube runs first, so a missing
		 * library is recorded in the disabled list before the other SDKs start.
		 */
		private void initAdNetworks() {
			Log.i(TAG, "Initializing ad networks");

			//Set up Adincube
			initAdincube();

			//Set up Admob
			initAdmob();

			//Set up Facebook
			initFacebook();

			// Set up Hypr Mx
            initHyprMx();

	}

	/**
	 * Lifecycle hooks with no behavior. Nothing here pauses or resumes any SDK.
	 */
	public void onResumeCB(Context context) {

	}

	public void onPauseCB(Context context) {

	}

	/**
	 * The override key wins when enable_primary_vendor_override is 1, then primary_ad_vendor, then
	 * the default. A missing or disabled name gives the default. For example, override "admob"
	 * with "admob" in the disabled list returns VENDOR_ADINCUBE. A name not in the map returns
	 * null.
	 */
	private AdVentor_t getPrimaryAdVendor() {
		String primaryAdVendor = null;

		int override = AppConfig.getInt("enable_primary_vendor_override", 0);
		if (override == 1) {
			primaryAdVendor = AppConfig.getString("override_primary_vendor", null);
		}

		if (primaryAdVendor == null && AppConfig.getString("primary_ad_vendor", null) != null) {
			primaryAdVendor = AppConfig.getString("primary_ad_vendor", null);
		}

		if (primaryAdVendor == null || disabledAdNetworks.contains(primaryAdVendor)) {
			return defaultPrimaryAdVendor;
		}
		return getAdVendorFromName(primaryAdVendor);

	}

	/**
	 * Uses the same precedence as the primary, with "admob" as the default name. If the result
	 * equals the primary, it tries the default primary, then admob, and returns null if it still
	 * matches. For example, primary admob and fallback admob give VENDOR_ADINCUBE. Primary
	 * adincube and fallback adincube give VENDOR_ADMOB.
	 */
	private AdVentor_t getFallbackAdVendor() {

		String fallbackAdVendor = null;

		int override = AppConfig.getInt("enable_fallback_vendor_override", 0);
		if (override == 1) {
			fallbackAdVendor = AppConfig.getString("override_fallback_vendor", null);
		}

		if (fallbackAdVendor == null && AppConfig.getString("fallback_ad_vendor", null) != null) {
			fallbackAdVendor = AppConfig.getString("fallback_ad_vendor", null);
		}

		fallbackAdVendor =  (fallbackAdVendor == null || disabledAdNetworks.contains(fallbackAdVendor)) ? "admob": fallbackAdVendor;

		AdVentor_t fallbackVendor = getAdVendorFromName(fallbackAdVendor);
		// If fallback is same as primary, try the default primary or admob instead,
		// and return null if it still matches the primary
		AdVentor_t primaryAdVendor = getPrimaryAdVendor();
		if (fallbackVendor == primaryAdVendor) {
			// TODO: probably want to refactor this at some time
			if (! defaultPrimaryAdVendor.equals(primaryAdVendor)) {
				fallbackVendor = defaultPrimaryAdVendor;
			} else if (this.getAdVendorFromName("admob") != primaryAdVendor) {
				fallbackVendor = this.getAdVendorFromName("admob");
			}
			}
		if (fallbackVendor == primaryAdVendor) return null;
		return fallbackVendor;
	}

	/**
	 * Reads the additional_ad_vendors setting. It is split on commas with no trimming and no
	 * disabled check, so "FB, admob" yields VENDOR_FB and null. Null entries are skipped later by
	 * loadVendorAd and isAdReady. An absent key yields an empty array.
	 */
	private AdVentor_t [] getAdditionalAdVendors() {

		List<AdVentor_t> additionalVendors = new ArrayList<AdVentor_t>();

		// If parameter is not set, don't include any additional vendors
		String additionalAdVendorStr = AppConfig.getString("additional_ad_vendors", null);
		if (additionalAdVendorStr != null) {
			String [] vendorArray =  additionalAdVendorStr.split(",");
			for (String vendor: vendorArray) {
				additionalVendors.add(this.getAdVendorFromName(vendor));
			}

		}

		return additionalVendors.toArray( new AdVentor_t[0] );
	}

	/**
	 * A JSON array in interstitial_networks or rewarded_networks sets the exact order for that
	 * type. Without it, rewarded uses only the primary, and interstitial uses primary, fallback,
	 * then additional vendors. The array may hold null entries and duplicates. On a JSON parse
	 * error it keeps any entries read before the failure, possibly none.
	 */
	private AdVentor_t [] getCurrentAdVendorsForAdType ( AdType adType ) {

		String adVendorList = null;

		List<AdVentor_t> currentVendors = new ArrayList<AdVentor_t>();

		if ( adType == AdType.INTERSTITIAL ) {
			adVendorList = AppConfig.getString ( "interstitial_networks", null );
		} else if ( adType == AdType.REWARDED ) {
			adVendorList = AppConfig.getString ( "rewarded_networks", null );
		}

		if (adVendorList != null) {
			// Not a simple comma seperated list in this case
			try {
				JSONArray jarray = new JSONArray(adVendorList);
				for (int i = 0; i < jarray.length(); i++) {
					currentVendors.add(getAdVendorFromName((String) jarray.get(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			AdVentor_t primaryAdVendor =  getPrimaryAdVendor();
			currentVendors.add(primaryAdVendor);

			if (adType == AdType.INTERSTITIAL) { // TODO: Remove this condition if we want to add additional vendors for rewarded
				AdVentor_t fallbackAdVendor = getFallbackAdVendor();
				currentVendors.add(fallbackAdVendor);

				AdVentor_t [] vendors = getAdditionalAdVendors();
				for (AdVentor_t vendor : vendors){
					currentVendors.add(vendor);
				}
			}
		}

		return currentVendors.toArray( new AdVentor_t[0] );
	}


	/**
	 * Starts as REWARDED. Listeners update it when an interstitial closes or a reward is granted,
	 * and setLastAdType lets other code overwrite it.
	 */
	static AdType getLastAdType() {
		return lastAdType;
	}

	static void setLastAdType(AdType type) {
		lastAdType = type;
	}

}
