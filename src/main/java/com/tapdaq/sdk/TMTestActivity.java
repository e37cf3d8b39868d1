/*
 * Builds a debug screen, entirely in code, for trying out ad networks through the Tapdaq SDK. A
 * list of every mediation network, initialised or not, leads to a panel of load and show controls
 * for interstitials, video, rewarded video, banners, offerwalls and mediated native ads. Choosing
 * Mediate opens the same panel with no network selected, and then each action goes through Tapdaq
 * with a placement picked from a spinner. A separate native view lists creative types and opens
 * loaded native adverts in another activity. Every listener callback is posted to the main thread
 * and prepended to an on-screen log; the log, the visible panel and the selected network survive
 * recreation through the saved instance state.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAdOptions;
import com.tapdaq.sdk.adnetworks.TMMediationNetworks;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.debug.TMDebugAdapater;
import com.tapdaq.sdk.debug.TMNativeAdsAdapter;
import com.tapdaq.sdk.debug.TMServiceAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.layout.NativeAdTemplateLayout;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.TMAdSize;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All screens live in one RelativeLayout and are switched by visibility alone. The network list
 * sits underneath, and the adapter panel and the native list cover it with white backgrounds when
 * shown. The native ad overlay is added last, so it draws above both. Back presses and saved state
 * both read those visibilities to tell which screen is current.
 */
public class TMTestActivity extends Activity
{
	// Members of tabs
	private Button mMediateBtn;
	private Button mNativeBtn;
	private ListView mServiceListView;
	/**
	 * Holds the adapters TMService already knows first, then a placeholder TMAdapter for each
	 * network ID it lacks. Row positions in the network list index straight into this list, so its
	 * order must not change after the list adapter is built.
	 */
	private List<TMAdapter> mAdapters;
	private TMServiceAdapter mServiceAdapter;
	private ListView mDebugListView;
	/**
	 * Backs the on-screen log. New lines are inserted at index 0, so its items run newest first,
	 * and that is the order saved to and restored from the instance state.
	 */
	private TMDebugAdapater mDebugAdapter;
	private ListView mNativeListView;
	/**
	 * Null until the native view is first opened, which is why AdListener.didLoad checks it before
	 * refreshing.
	 */
	private TMNativeAdsAdapter mNativeAdapter;

	// Mediate Based
	private RelativeLayout mAdapterLayout;
	private Spinner mBannerSpinner;
	/**
	 * A single banner view reused for every load. Show Banner replaces its layout params to fit
	 * the chosen size, and Clear destroys its ad.
	 */
	private TMBannerAdView mBanner;
	private Button mShowBannerBtn;
	private Button mClearBannerBtn;
	private Button mShowInterstitialBtn;
	private Button mShowVideoBtn;
	private Button mShowRewardedVideoBtn;
	private Button mLoadInterstitialBtn;
	private Button mLoadVideoBtn;
	private Button mLoadRewardedVideoBtn;
	private Button mLoadOfferwallBtn;
	private Button mShowOfferwallBtn;
	/**
	 * The placement spinners only feed the Mediate-mode loads and shows; with a network selected
	 * they are ignored.
	 */
	private Spinner mStaticInterstitialSpinner;
	private Spinner mVideoInterstitialSpinner;
	private Spinner mRewardedIntersitialSpinner;
	/**
	 * The network the panel acts on. Null means Mediate mode: every control is shown, and each
	 * click goes through Tapdaq with the placement from the matching spinner instead of a direct
	 * request to one network.
	 */
	private TMAdapter mSelectedAdapter;
	private Button mLoadNativeAdBtn;
	private Button mShowNativeAdBtn;
	private Spinner mMediatedNativeAdSpinner;
	/**
	 * Listener of the most recent native load. Each Load press replaces it, so Show Native only
	 * sees ads delivered to the latest request.
	 */
	private AdListener mMediatedNativeAdListener;

	// Native Based
	private RelativeLayout mNativeLayout;
	/**
	 * Template view that renders one mediated native ad; populate fills it, and clear empties it
	 * whenever the overlay closes.
	 */
	private NativeAdTemplateLayout mNativeAdLayout;
	/**
	 * Full-screen dimmed overlay holding mNativeAdLayout. A tap on it or a back press hides it and
	 * clears the template.
	 */
	private RelativeLayout mNativeAdLayoutContainer;;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{				
        // The theme is picked by API level and set before super.onCreate and setContentView, so
        // the views built in createLayout inherit it.
        if (Build.VERSION.SDK_INT >= 21)
        {
        	this.setTheme(android.R.style.Theme_Material_Light);
        }
		else if (Build.VERSION.SDK_INT >= 11)
        {
        	this.setTheme(android.R.style.Theme_Holo_Light);
        }
        else
        {
        	this.setTheme(android.R.style.Theme_Light);
        }
        
		super.onCreate(savedInstanceState);
		
		// Create layout
		setContentView(createLayout());
			
	    if (Build.VERSION.SDK_INT >= 21 && getActionBar() != null)
	    {
	    	getActionBar().hide();
	    }
	    
	    // Styles the action bar black with a white title when a bar exists on API levels above 11.
	    if (Build.VERSION.SDK_INT > 11 && getActionBar() != null)
	    {
	    	getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

	    	final String title = String.format(Locale.ENGLISH, "Debug (%s)", "android-sdk_6.1.1");
			SpannableString titleSpannable = new SpannableString(title); 
			// The span runs from 0 to the title's length, so every character is drawn white.
			titleSpannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			
			getActionBar().setTitle(titleSpannable);
	    }
	    
	    // The listeners can only be attached after createLayout, which is where every button field
	    // is assigned.
	    mMediateBtn.setOnClickListener(new OnClickMediate());
	    mNativeBtn.setOnClickListener(new OnClickNativeAds());
	    mLoadInterstitialBtn.setOnClickListener(new OnClickLoadInterstitial());
	    mLoadVideoBtn.setOnClickListener(new OnClickLoadVideoInterstitial());
	    mLoadRewardedVideoBtn.setOnClickListener(new OnClickLoadRewardedInterstitial());
	    mShowInterstitialBtn.setOnClickListener(new OnClickShowInterstitial());
	    mShowVideoBtn.setOnClickListener(new OnClickShowVideoInterstitial());
	    mShowRewardedVideoBtn.setOnClickListener(new OnClickShowRewardInterstitial());
		mShowBannerBtn.setOnClickListener(new OnClickShowBanner());
		mClearBannerBtn.setOnClickListener(new OnClickClearBanner());
		mLoadOfferwallBtn.setOnClickListener(new OnClickLoadOfferwall());
		mShowOfferwallBtn.setOnClickListener(new OnClickShowOfferwall());
		mLoadNativeAdBtn.setOnClickListener(new OnClickLoadNative());
		mShowNativeAdBtn.setOnClickListener(new OnClickShowNative());

	    // Setup banner dropdown
		final String[] items = new String[]{TMBannerAdSizes.STANDARD.name, TMBannerAdSizes.LARGE.name, TMBannerAdSizes.MEDIUM_RECT.name, TMBannerAdSizes.LEADERBOARD.name, TMBannerAdSizes.FULL.name, TMBannerAdSizes.SMART.name, TMBannerAdSizes.SKYSCRAPER.name};
		
		// Spinner positions 0 to 6 follow the order of the items array, and OnClickShowBanner maps
		// positions back to sizes in the same order, so the two must change together.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mBannerSpinner.setAdapter(adapter);
	    
		// Present AdAdapters
		mAdapters = new ArrayList<TMAdapter>();
		
		// First get all adapters
		List<TMAdapter> adapters = TMService.getInstance().getAllAdapters();
		
		// Add uninitialised adapters
		for(int networkID = 0; networkID < TMMediationNetworks.getTotalNetworks(); networkID++)
		{				
			// For each network ID from 0 to getTotalNetworks() - 1, a placeholder adapter is
			// appended unless an initialised one reports the same ID. For example, with three
			// networks and only ID 1 initialised, the list ends as [adapter 1, TMAdapter(0),
			// TMAdapter(2)].
			boolean initialised = false;
			for(TMAdapter initialisedAdapter : adapters)
			{
				if (initialisedAdapter.getID() == networkID)
				{
					initialised = true;
					break;
				}
			}
			
			if (!initialised)
			{
				// The placeholder is appended to the list returned by getAllAdapters, whose
				// entries are then added to mAdapters below.
				adapters.add(new TMAdapter(networkID));
			}
		}

		// Copy loaded adapters over
		mAdapters.addAll(adapters);		
		
		// OnClickAdapter maps a clicked row back to mAdapters by its list position, so the list
		// adapter and that lookup must share the same list.
		mServiceAdapter = new TMServiceAdapter(this, mAdapters, new OnClickAdapter());
		mServiceListView.setAdapter(mServiceAdapter);
		
		// The log starts empty here. restoreActivity, at the end of onCreate, refills it from
		// saved state.
		mDebugAdapter = new TMDebugAdapater(this, new ArrayList<String>());
		mDebugListView.setAdapter(mDebugAdapter);
		
		// Show static interstitial placements
		ArrayAdapter<String> adapterInterstitial = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getPlacements(this, 1));
		// Each placement spinner is filled by getPlacements with an ad type code: 1 for static
		// interstitials, 2 for video, 3 for rewarded video and 6 for mediated native. These match
		// the codes the load handlers put in their TDAdRequest.
		adapterInterstitial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mStaticInterstitialSpinner.setAdapter(adapterInterstitial);
		
		// Video
		ArrayAdapter<String> adapterVideo = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getPlacements(this, 2));
		adapterVideo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mVideoInterstitialSpinner.setAdapter(adapterVideo);
		
		// Rewarded interstitial
		ArrayAdapter<String> adapterRewarded = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getPlacements(this, 3));
		adapterRewarded.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mRewardedIntersitialSpinner.setAdapter(adapterRewarded);
		
		// Mediated Native
		ArrayAdapter<String> adapterMediatedNative = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getPlacements(this, 6));
		adapterMediatedNative.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mMediatedNativeAdSpinner.setAdapter(adapterMediatedNative);
		
		// The title reads "Debug View" only while the list shows; showAdapterView replaces it.
		// restoreActivity runs last because it needs mAdapters for the name lookup and
		// mDebugAdapter for the log.
		setTitle("Debug View");
		
		// Setup the adapter to restore if we have to
		restoreActivity(savedInstanceState);
	}

	/**
	 * Builds the whole view tree and assigns every view field, so it must run before any of them
	 * is touched. Views that others are positioned against get IDs from Utils.generateViewId,
	 * since RelativeLayout rules refer to siblings by ID. Views left without an ID are never used
	 * as anchors.
	 */
	private View createLayout()
	{
        TMDevice.getDeviceScaleAsFloat(this);

        // Main RelativeLayout to Contain children
        RelativeLayout layout = new RelativeLayout(this);
		
        // Buttons
        LinearLayout buttons = new LinearLayout(this);
        buttons.setId(Utils.generateViewId());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams paramsButtons = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both tab buttons share this params object, so each gets weight 0.5 and they split the
        // row's width evenly.
        paramsButton.weight = 0.5f;
        
	    // Mediate button
	    mMediateBtn = new Button(this);
	    mMediateBtn.setText("Mediate");
	    buttons.addView(mMediateBtn, paramsButton);
	    
	    // Native ads button
	    mNativeBtn = new Button(this);
	    mNativeBtn.setText("Native");
	    buttons.addView(mNativeBtn, paramsButton);
	    
	    layout.addView(buttons, paramsButtons);
	    
	    // Setup the primary list view
	    mServiceListView = new ListView(this);
	    RelativeLayout.LayoutParams paramsServiceListView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The network list fills the space under the tab row. The panels added next match the
        // parent, so while visible they cover the tab row too.
        paramsServiceListView.addRule(RelativeLayout.BELOW, buttons.getId());
	    layout.addView(mServiceListView, paramsServiceListView);
	    
	    // Setup the adapter based layout (hidden by default)
	    mAdapterLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams paramsAdapterLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    // Hidden until a network or Mediate is chosen; the white background hides the network list
	    // drawn beneath it.
	    mAdapterLayout.setVisibility(View.GONE);
	    mAdapterLayout.setBackgroundColor(Color.WHITE);
	    layout.addView(mAdapterLayout, paramsAdapterLayout);
	    
	    // ######## ADAPTER SPECIFIC VIEWS ############

	    // Interstitials
	    RelativeLayout.LayoutParams paramsLoadStaticInterstitial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    mLoadInterstitialBtn = new Button(this);
	    mLoadInterstitialBtn.setId(Utils.generateViewId());
	    mLoadInterstitialBtn.setText("Load");
	    mAdapterLayout.addView(mLoadInterstitialBtn, paramsLoadStaticInterstitial);
	    
	    mLoadVideoBtn = new Button(this);
	    mLoadVideoBtn.setId(Utils.generateViewId());
	    mLoadVideoBtn.setText("Load");
	    RelativeLayout.LayoutParams paramsLoadVideoInterstitial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsLoadVideoInterstitial.addRule(RelativeLayout.BELOW, mLoadInterstitialBtn.getId());
	    mAdapterLayout.addView(mLoadVideoBtn, paramsLoadVideoInterstitial);
	    
	    mLoadRewardedVideoBtn = new Button(this);
	    mLoadRewardedVideoBtn.setId(Utils.generateViewId());
	    mLoadRewardedVideoBtn.setText("Load");
	    RelativeLayout.LayoutParams paramsLoadRewardedVideoInterstitial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsLoadRewardedVideoInterstitial.addRule(RelativeLayout.BELOW, mLoadVideoBtn.getId());
	    mAdapterLayout.addView(mLoadRewardedVideoBtn, paramsLoadRewardedVideoInterstitial);	
	    
	    mShowInterstitialBtn = new Button(this);
	    mShowInterstitialBtn.setId(Utils.generateViewId());
	    mShowInterstitialBtn.setText("Show Interstitial");
	    RelativeLayout.LayoutParams paramsShowStaticInterstitial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsShowStaticInterstitial.addRule(RelativeLayout.RIGHT_OF, mLoadInterstitialBtn.getId());
	    mAdapterLayout.addView(mShowInterstitialBtn, paramsShowStaticInterstitial);
	    
	    mShowVideoBtn = new Button(this);
	    mShowVideoBtn.setId(Utils.generateViewId());
	    mShowVideoBtn.setText("Show Video Interstitial");
	    RelativeLayout.LayoutParams paramsShowVideoInterstitial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsShowVideoInterstitial.addRule(RelativeLayout.ALIGN_TOP, mLoadVideoBtn.getId());
	    paramsShowVideoInterstitial.addRule(RelativeLayout.BELOW, mShowInterstitialBtn.getId());
	    // Aligned to the top of its row's Load button and placed to its right, so the two columns
	    // stay in line row by row.
	    paramsShowVideoInterstitial.addRule(RelativeLayout.RIGHT_OF, mLoadVideoBtn.getId());
	    mAdapterLayout.addView(mShowVideoBtn, paramsShowVideoInterstitial);
	    
	    mShowRewardedVideoBtn = new Button(this);
	    mShowRewardedVideoBtn.setId(Utils.generateViewId());
	    mShowRewardedVideoBtn.setText("Show Rewarded");
	    RelativeLayout.LayoutParams paramsShowRewardedVideoInterstitial = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsShowRewardedVideoInterstitial.addRule(RelativeLayout.ALIGN_TOP, mLoadRewardedVideoBtn.getId());
	    paramsShowRewardedVideoInterstitial.addRule(RelativeLayout.BELOW, mShowVideoBtn.getId());
	    paramsShowRewardedVideoInterstitial.addRule(RelativeLayout.RIGHT_OF, mLoadRewardedVideoBtn.getId());
	    mAdapterLayout.addView(mShowRewardedVideoBtn, paramsShowRewardedVideoInterstitial);	    
	    
	    // Banners
	    mShowBannerBtn = new Button(this);
	    mShowBannerBtn.setId(Utils.generateViewId());
	    mShowBannerBtn.setText("Banner");
	    RelativeLayout.LayoutParams paramsShowBanner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The banner row starts under the rewarded row. Its spinner and Clear button take the Show
	    // Banner button's top and bottom, so the row has one height.
	    paramsShowBanner.addRule(RelativeLayout.BELOW, mShowRewardedVideoBtn.getId());
	    mAdapterLayout.addView(mShowBannerBtn, paramsShowBanner);
	    
	    mBannerSpinner = new Spinner(this);
	    mBannerSpinner.setId(Utils.generateViewId());
	    RelativeLayout.LayoutParams paramsBannerSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsBannerSpinner.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
	    paramsBannerSpinner.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
	    paramsBannerSpinner.addRule(RelativeLayout.RIGHT_OF, mShowBannerBtn.getId());
	    mAdapterLayout.addView(mBannerSpinner, paramsBannerSpinner);
	    
	    mClearBannerBtn = new Button(this);
	    mClearBannerBtn.setText("Clear");
	    RelativeLayout.LayoutParams paramsClearBannerBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsClearBannerBtn.addRule(RelativeLayout.RIGHT_OF, mBannerSpinner.getId());
	    paramsClearBannerBtn.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
	    paramsClearBannerBtn.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
	    paramsClearBannerBtn.addRule(RelativeLayout.RIGHT_OF, mBannerSpinner.getId());
	    mAdapterLayout.addView(mClearBannerBtn, paramsClearBannerBtn);
	    
	    // Offerwall
	    mLoadOfferwallBtn = new Button(this);
	    mLoadOfferwallBtn.setId(Utils.generateViewId());
	    mLoadOfferwallBtn.setText("Load");
	    RelativeLayout.LayoutParams paramsLoadOfferwall = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The offerwall and native rows follow under the banner row, each with Load on the left
	    // and Show to its right.
	    paramsLoadOfferwall.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
	    mAdapterLayout.addView(mLoadOfferwallBtn, paramsLoadOfferwall);
	    
	    mShowOfferwallBtn = new Button(this);
	    mShowOfferwallBtn.setId(Utils.generateViewId());
	    mShowOfferwallBtn.setText("Show Offerwall");
	    RelativeLayout.LayoutParams paramsShowOfferwall = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsShowOfferwall.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
	    paramsShowOfferwall.addRule(RelativeLayout.RIGHT_OF, mLoadOfferwallBtn.getId());
	    mAdapterLayout.addView(mShowOfferwallBtn, paramsShowOfferwall);
	    
	    // Native
	    mLoadNativeAdBtn = new Button(this);
	    mLoadNativeAdBtn.setId(Utils.generateViewId());
	    mLoadNativeAdBtn.setText("Load");
	    RelativeLayout.LayoutParams paramsLoadNativeAdBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsLoadNativeAdBtn.addRule(RelativeLayout.BELOW, mShowOfferwallBtn.getId());
	    mAdapterLayout.addView(mLoadNativeAdBtn, paramsLoadNativeAdBtn);
	    
	    mShowNativeAdBtn = new Button(this);
	    mShowNativeAdBtn.setId(Utils.generateViewId());
	    mShowNativeAdBtn.setText("Show Native");
	    RelativeLayout.LayoutParams paramsShowNativeAdBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsShowNativeAdBtn.addRule(RelativeLayout.BELOW, mShowOfferwallBtn.getId());
	    paramsShowNativeAdBtn.addRule(RelativeLayout.RIGHT_OF, mLoadNativeAdBtn.getId());
	    mAdapterLayout.addView(mShowNativeAdBtn, paramsShowNativeAdBtn);
	    
	    mMediatedNativeAdSpinner = new Spinner(this);
	    mMediatedNativeAdSpinner.setId(Utils.generateViewId());
	    RelativeLayout.LayoutParams paramsNativeSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsNativeSpinner.addRule(RelativeLayout.ALIGN_TOP, mShowNativeAdBtn.getId());
	    paramsNativeSpinner.addRule(RelativeLayout.ALIGN_BOTTOM, mShowNativeAdBtn.getId());
	    paramsNativeSpinner.addRule(RelativeLayout.RIGHT_OF, mShowNativeAdBtn.getId());
	    mAdapterLayout.addView(mMediatedNativeAdSpinner, paramsNativeSpinner);
	    
	    // Starts at wrap-content size under the native row. OnClickShowBanner swaps in new params
	    // with the same two rules and the chosen size.
	    mBanner = new TMBannerAdView(this);
	    mBanner.setId(Utils.generateViewId());
	    RelativeLayout.LayoutParams paramsBanner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsBanner.addRule(RelativeLayout.BELOW, mShowNativeAdBtn.getId());
	    paramsBanner.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    mAdapterLayout.addView(mBanner, paramsBanner);
	    
	    TextView logsLabel = new TextView(this);
	    logsLabel.setId(Utils.generateViewId());
	    logsLabel.setText("Logs");
	    logsLabel.setTextSize(16);
	    RelativeLayout.LayoutParams paramsLogsLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsLogsLabel.addRule(RelativeLayout.BELOW, mBanner.getId());
	    mAdapterLayout.addView(logsLabel, paramsLogsLabel);
	    
	    // The log list sits under the Logs label, which sits under the banner, so the log moves
	    // down when a taller banner is shown.
	    mDebugListView = new ListView(this);
	    mDebugListView.setId(Utils.generateViewId());
	    RelativeLayout.LayoutParams paramsDebugListView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsDebugListView.addRule(RelativeLayout.BELOW, logsLabel.getId());
	    mAdapterLayout.addView(mDebugListView, paramsDebugListView);
	    
	    // Select placement dropdowns
	    mStaticInterstitialSpinner = new Spinner(this);
	    RelativeLayout.LayoutParams paramsStaticInterstitialSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsStaticInterstitialSpinner.addRule(RelativeLayout.ALIGN_TOP, mShowInterstitialBtn.getId());
	    paramsStaticInterstitialSpinner.addRule(RelativeLayout.ALIGN_BOTTOM, mShowInterstitialBtn.getId());
	    paramsStaticInterstitialSpinner.addRule(RelativeLayout.RIGHT_OF, mShowInterstitialBtn.getId());
	    mAdapterLayout.addView(mStaticInterstitialSpinner, paramsStaticInterstitialSpinner);
	    
	    mVideoInterstitialSpinner = new Spinner(this);
	    RelativeLayout.LayoutParams paramsVideoInterstitialSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsVideoInterstitialSpinner.addRule(RelativeLayout.ALIGN_TOP, mShowVideoBtn.getId());
	    paramsVideoInterstitialSpinner.addRule(RelativeLayout.ALIGN_BOTTOM, mShowVideoBtn.getId());
	    paramsVideoInterstitialSpinner.addRule(RelativeLayout.RIGHT_OF, mShowVideoBtn.getId());
	    mAdapterLayout.addView(mVideoInterstitialSpinner, paramsVideoInterstitialSpinner);
	    
	    mRewardedIntersitialSpinner = new Spinner(this);
	    RelativeLayout.LayoutParams paramsRewardedInterstitialSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramsRewardedInterstitialSpinner.addRule(RelativeLayout.ALIGN_TOP, mShowRewardedVideoBtn.getId());
	    paramsRewardedInterstitialSpinner.addRule(RelativeLayout.ALIGN_BOTTOM, mShowRewardedVideoBtn.getId());
	    paramsRewardedInterstitialSpinner.addRule(RelativeLayout.RIGHT_OF, mShowRewardedVideoBtn.getId());
	    mAdapterLayout.addView(mRewardedIntersitialSpinner, paramsRewardedInterstitialSpinner);
	    
	    // NativeAdsLayout
	    mNativeLayout = new RelativeLayout(this);
	    mNativeLayout.setVisibility(View.GONE);
	    mNativeLayout.setBackgroundColor(Color.WHITE);
	    RelativeLayout.LayoutParams paramsNativeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    layout.addView(mNativeLayout, paramsNativeLayout);
	    
	    mNativeListView = new ListView(this);
	    RelativeLayout.LayoutParams paramsNativeListView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    mNativeLayout.addView(mNativeListView, paramsNativeListView);
	    
	    // Native Ad Template Layout
	    mNativeAdLayout = new NativeAdTemplateLayout(this);
	    mNativeAdLayoutContainer = new RelativeLayout(this);
	    mNativeAdLayoutContainer.setVisibility(View.GONE);
	    // Black at alpha 100 out of 255 dims whatever is underneath while the native ad is shown.
	    mNativeAdLayoutContainer.setBackgroundColor(Color.argb(100, 0, 0, 0));
	    mNativeAdLayoutContainer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Tapping the dim area around the ad closes the overlay, and clearing the template
				// drops the ad it shows.
				v.setVisibility(View.GONE);
				
				mNativeAdLayout.clear();
			}
		});
	    
	    // The template is 320 by 250 multiplied by the device scale, for example 640 by 500 pixels
	    // at a scale of 2.0. It is centred in the overlay.
	    RelativeLayout.LayoutParams paramsNativeAdLayout = new RelativeLayout.LayoutParams((int) (TMDevice.getDeviceScaleAsFloat(getApplicationContext()) * 320.0f), (int) (TMDevice.getDeviceScaleAsFloat(getApplicationContext()) * 250.0f));
	    paramsNativeAdLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
	    mNativeAdLayoutContainer.addView(mNativeAdLayout, paramsNativeAdLayout);
	    
	    RelativeLayout.LayoutParams paramsNativeAdLayoutContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    // Added last, so the overlay draws above the network list and both panels.
	    layout.addView(mNativeAdLayoutContainer, paramsNativeAdLayoutContainer);
	    
	    return layout;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Forwards the resume to the SDK singleton with this activity, after the framework's own
		// onResume.
		Tapdaq.getInstance().onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Forwards the pause to the SDK singleton after the framework's own onPause.
		Tapdaq.getInstance().onPause(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		// Item ID 0 redraws the network rows from mAdapters. The method returns false for every
		// item.
		switch(item.getItemId())
		{
			case 0:
			{
				TLog.debug("Refresh");
				
				mServiceAdapter.notifyDataSetChanged();
			}
				
			default:
				break;
		}
		
		return false;
	}
	
	private void log(String message)
	{
		// Posts to the main looper so callbacks arriving on any thread change the log adapter on
		// the UI thread. Inserting at 0 keeps the newest line at the top.
		new Handler(getMainLooper()).post(new Runnable()
		{
			
			@Override
			public void run()
			{
				mDebugAdapter.insert(message, 0);
			}
		});
	}
	
	private void restoreActivity(Bundle state)
	{
		// A null bundle means a fresh start: the network list stays showing and the log stays
		// empty.
		if (state != null)
		{
			if (state.containsKey("Layout"))
			{
				String layout = state.getString("Layout");
				
				if (layout != null)
				{
					// A saved layout of "Adapter" reopens the panel. With a saved network name it
					// opens the first adapter whose name matches, ignoring case; if none matches,
					// the list stays showing. With no name it opens Mediate mode, which saves no
					// name because mSelectedAdapter is null then.
					if (layout.equalsIgnoreCase("Adapter"))
					{
						if (state.containsKey("Adapter"))
						{
							String adapterName = state.getString("Adapter");
							
							if (adapterName != null)
							{
								for(TMAdapter a : mAdapters)
								{
									if (a.getName().equalsIgnoreCase(adapterName))
									{
										showAdapterView(a);
										break;
									}
								}
							}
						}
						else
						{
							showAdapterView(null);
						}
					}
					else if (layout.equalsIgnoreCase("Native"))
					{
						showNativeAds();
					}
				}
			}

			// The log is stored as a JSON array of strings. The TypeToken gives Gson the generic
			// List<String> type, which a plain class literal cannot express. addAll keeps the
			// saved order, newest first.
			if (state.containsKey("DebugData"))
			{
				String data = state.getString("DebugData");
				
				Gson gson = new Gson();
				
				Type type = new TypeToken<List<String>>(){}.getType();
				
				List<String> log = gson.fromJson(data, type);
				
				mDebugAdapter.addAll(log);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes the innermost open screen first: the native ad overlay, then the adapter
		// panel, then the native list. Only when none is open does it leave the activity.
		if (mNativeAdLayoutContainer.getVisibility() == View.VISIBLE)
		{
			mNativeAdLayoutContainer.setVisibility(View.GONE);
			
			mNativeAdLayout.clear();
		}
		else if (mAdapterLayout.getVisibility() == View.VISIBLE)
		{
			mAdapterLayout.setVisibility(View.GONE);
			mServiceListView.setVisibility(View.VISIBLE);
			
			// Restores the list title that showAdapterView replaced; mSelectedAdapter keeps its
			// last value, and saved state ignores it once the panel is hidden.
			setTitle("Debug View");
		}
		else if (mNativeLayout.getVisibility() == View.VISIBLE)
		{
			mNativeLayout.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();	
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// A layout is saved only for a visible panel. With the network list showing, no key is
		// written and restoreActivity leaves the list as it is. Whether the native ad overlay is
		// open is not saved.
		if (mAdapterLayout.getVisibility() == View.VISIBLE)
		{
			// Save stuff
			outState.putString("Layout", "Adapter");

			if (mSelectedAdapter != null)
			{
				// The adapter is saved by name, not by position, and restoreActivity looks it up
				// by name in the rebuilt list.
				outState.putString("Adapter", mSelectedAdapter.getName());
			}
		}
		else if (mNativeLayout.getVisibility() == View.VISIBLE)
		{
			outState.putString("Layout", "Native");
		}
		
		// The log is saved as JSON from the adapter's items, newest first, and read back by
		// restoreActivity.
		if (mDebugAdapter != null)
		{
			Gson gson = new Gson();
			
			outState.putString("DebugData", gson.toJson(mDebugAdapter.getItems()));
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Collects the placements of every adapter known to TMService that can show the given ad type
	 * into a set. Any code other than 1, 2, 3 or 6 yields an empty array. For example, type 1 with
	 * one adapter offering ["default", "level"] and another offering ["default"] gives both names
	 * once, in no fixed order, since a HashSet backs it.
	 */
	private String[] getPlacements(Context context, int type)
	{
		List<TMAdapter> adapters = TMService.getInstance().getAllAdapters();
		
		Set<String> allPlacements = new HashSet<String>();
		
		for(TMAdapter adapter : adapters)
		{
			// Each branch needs both the capability and the requested type, so an adapter that
			// shows interstitials still falls through to the video test when type is 2.
			if (adapter.canDisplayInterstitial(context) && type == 1)
			{
				allPlacements.addAll(Arrays.asList(adapter.getPlacements()));
			}
			else if (adapter.canDisplayVideo(context) && type == 2)
			{
				allPlacements.addAll(Arrays.asList(adapter.getPlacements()));
			}
			else if (adapter.canDisplayRewardedVideo(context) && type == 3)
			{
				allPlacements.addAll(Arrays.asList(adapter.getPlacements()));
			}
			else if (adapter.canDisplayNative(context) && type == 6)
			{
				allPlacements.addAll(Arrays.asList(adapter.getPlacements()));
			}
		}
		
		// Sizing the array to the set lets toArray fill it in place; an empty set gives an empty
		// spinner.
		String[] nametoreturn = new String[allPlacements.size()];
		return allPlacements.toArray(nametoreturn);
	}
	
	private class OnClickAdapter implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// The clicked view may be a child inside a row; getPositionForView finds its row, and
			// a negative result for a view outside the list is ignored.
			final int position = mServiceListView.getPositionForView(view);
			
			if(position >= 0)
			{
				TMAdapter adapter = mAdapters.get(position);
				if (adapter != null)
				{
					TLog.debug("Click " + adapter.getName());
				}
				// showAdapterView runs even for a null entry, which opens Mediate mode.
				showAdapterView(adapter);
			}
		}
	}
	
	private class OnClickNativeAds implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			showNativeAds();
		}
	}
	
	/**
	 * Opens the panel for one network, or for all of them when adapter is null, and stores the
	 * choice for the click handlers. For a single network, each group of controls is shown only if
	 * the network reports that ability. The banner group is tested with the STANDARD size alone,
	 * so every size in the spinner stays selectable once that one is available.
	 */
	private void showAdapterView(TMAdapter adapter)
	{
		mSelectedAdapter = adapter;
		
		mAdapterLayout.setVisibility(View.VISIBLE);
		mServiceListView.setVisibility(View.GONE);
		
		if (mSelectedAdapter != null)
		{
			setTitle(mSelectedAdapter.getName());
			
			if (mSelectedAdapter.isBannerAvailable(this, TMBannerAdSizes.STANDARD))
			{
				mShowBannerBtn.setVisibility(View.VISIBLE);
				mBannerSpinner.setVisibility(View.VISIBLE);
				mClearBannerBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				mShowBannerBtn.setVisibility(View.GONE);
				mBannerSpinner.setVisibility(View.GONE);
				mClearBannerBtn.setVisibility(View.GONE);
			}
			
			if (mSelectedAdapter.canDisplayInterstitial(this))
			{
				mShowInterstitialBtn.setVisibility(View.VISIBLE);
				mLoadInterstitialBtn.setVisibility(View.VISIBLE);
				mStaticInterstitialSpinner.setVisibility(View.VISIBLE);
			}
			else
			{
				mShowInterstitialBtn.setVisibility(View.GONE);
				mLoadInterstitialBtn.setVisibility(View.GONE);
				mStaticInterstitialSpinner.setVisibility(View.GONE);
			}

			if (mSelectedAdapter.canDisplayVideo(this))
			{
				mShowVideoBtn.setVisibility(View.VISIBLE);
				mLoadVideoBtn.setVisibility(View.VISIBLE);
				mVideoInterstitialSpinner.setVisibility(View.VISIBLE);
			}
			else
			{
				mShowVideoBtn.setVisibility(View.GONE);
				mLoadVideoBtn.setVisibility(View.GONE);
				mVideoInterstitialSpinner.setVisibility(View.GONE);
			}
			
			if (mSelectedAdapter.canDisplayRewardedVideo(this))
			{
				mShowRewardedVideoBtn.setVisibility(View.VISIBLE);
				mLoadRewardedVideoBtn.setVisibility(View.VISIBLE);
				mRewardedIntersitialSpinner.setVisibility(View.VISIBLE);
			}
			else
			{
				mShowRewardedVideoBtn.setVisibility(View.GONE);
				mLoadRewardedVideoBtn.setVisibility(View.GONE);
				mRewardedIntersitialSpinner.setVisibility(View.GONE);
			}
			
			if (mSelectedAdapter.canDisplayOfferwall(this))
			{
				mLoadOfferwallBtn.setVisibility(View.VISIBLE);
				mShowOfferwallBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				mLoadOfferwallBtn.setVisibility(View.GONE);
				mShowOfferwallBtn.setVisibility(View.GONE);
			}
			
			if(mSelectedAdapter.canDisplayNative(this))
			{
				mLoadNativeAdBtn.setVisibility(View.VISIBLE);
				mShowNativeAdBtn.setVisibility(View.VISIBLE);
				mMediatedNativeAdSpinner.setVisibility(View.VISIBLE);	
			}
			else
			{
				mLoadNativeAdBtn.setVisibility(View.GONE);
				mShowNativeAdBtn.setVisibility(View.GONE);
				mMediatedNativeAdSpinner.setVisibility(View.GONE);	
			}
		}
		else
		{
			// Mediate mode shows every control, since Tapdaq picks the network and the spinners
			// supply the placements.
			setTitle("All");
			
			// Show all buttons
			mShowBannerBtn.setVisibility(View.VISIBLE);
			mBannerSpinner.setVisibility(View.VISIBLE);
			mClearBannerBtn.setVisibility(View.VISIBLE);
			
			mShowInterstitialBtn.setVisibility(View.VISIBLE);
			mShowVideoBtn.setVisibility(View.VISIBLE);
			mShowRewardedVideoBtn.setVisibility(View.VISIBLE);
			
			mLoadInterstitialBtn.setVisibility(View.VISIBLE);
			mLoadVideoBtn.setVisibility(View.VISIBLE);
			mLoadRewardedVideoBtn.setVisibility(View.VISIBLE);
			
			mStaticInterstitialSpinner.setVisibility(View.VISIBLE);
			mVideoInterstitialSpinner.setVisibility(View.VISIBLE);
			mRewardedIntersitialSpinner.setVisibility(View.VISIBLE);
			
			mLoadOfferwallBtn.setVisibility(View.VISIBLE);
			mShowOfferwallBtn.setVisibility(View.VISIBLE);
			
			mLoadNativeAdBtn.setVisibility(View.VISIBLE);
			mShowNativeAdBtn.setVisibility(View.VISIBLE);
			mMediatedNativeAdSpinner.setVisibility(View.VISIBLE);	
		}
	}
	
	/**
	 * Opens the native list over the network list, whose rows stay underneath the white
	 * background. Placements and creative types are read from the SDK config, and a new
	 * TMNativeAdsAdapter is built on every call.
	 */
	private void showNativeAds()
	{
		mNativeLayout.setVisibility(View.VISIBLE);
		
		// Get supported native creative types
		List<TapdaqPlacement> placements = Tapdaq.getInstance().config(this).getRegisteredPlacements();
		List<CreativeType> creativeTypes = Tapdaq.getInstance().config(this).getSupportedCreativeTypes();

		// Keep only creative types for ad type 4
		List<CreativeType> creativeTypesCopy = new ArrayList<CreativeType>(creativeTypes);
		for(CreativeType type : creativeTypesCopy)
		{
			if (!type.isForAdType(4))
			{
				creativeTypes.remove(type);
			}
		}
		
		mNativeAdapter = new TMNativeAdsAdapter(this, creativeTypes, placements, new OnClickShowNativeAd());
		mNativeListView.setAdapter(mNativeAdapter);
		
	}
	
	private class OnClickMediate implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// Null selects Mediate mode, where every request goes through Tapdaq.
			showAdapterView(null);
		}
		
	}
	
	private class OnClickLoadInterstitial implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// With a network selected, the request goes straight to it as ad type 1 on placement
			// "default" under request ID "debug_id", with auto retry off so a failure is reported
			// once rather than retried. Otherwise Tapdaq loads the spinner's placement. That
			// placement is null when the spinner is empty and is passed on as is.
			if (mSelectedAdapter != null)
			{
				log("Load Interstitial with: " + mSelectedAdapter.getName());
				
				AdListener listener = new AdListener();
				listener.setAutoRetry(false);
								
				mSelectedAdapter.loadInterstitial(TMTestActivity.this, new TDAdRequest("debug_id", 1, "default", listener));
			}
			else
			{
				final String placement = (String) mStaticInterstitialSpinner.getSelectedItem();
				
				Tapdaq.getInstance().loadInterstitial(TMTestActivity.this, placement, new AdListener());	
			}
		}
		
	}

	private class OnClickLoadVideoInterstitial implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// Same pattern as the interstitial load, with ad type 2 and the video spinner.
			if (mSelectedAdapter != null)
			{
				log("Load Video Interstitial with: " + mSelectedAdapter.getName());
				
				AdListener listener = new AdListener();
				listener.setAutoRetry(false);
				
				mSelectedAdapter.loadVideo(TMTestActivity.this, new TDAdRequest("debug_id", 2, "default", listener));
			}
			else
			{
				final String placement = (String) mVideoInterstitialSpinner.getSelectedItem();
				
				Tapdaq.getInstance().loadVideo(TMTestActivity.this, placement, new AdListener());	
			}
		}
		
	}
	
	private class OnClickLoadRewardedInterstitial implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// Same pattern again, with ad type 3 and the rewarded spinner.
			if (mSelectedAdapter != null)
			{
				log("Load Rewarded Interstitial with: " + mSelectedAdapter.getName());
				
				AdListener listener = new AdListener();
				listener.setAutoRetry(false);
				
				mSelectedAdapter.loadRewardedVideo(TMTestActivity.this, new TDAdRequest("debug_id", 3, "default", listener));
			}
			else
			{
				final String placement = (String) mRewardedIntersitialSpinner.getSelectedItem();
				
				Tapdaq.getInstance().loadRewardedVideo(TMTestActivity.this, placement, new AdListener());	
			}
		}
		
	}
	
	private class OnClickShowInterstitial implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// With a network selected it shows at placement "default" whatever the spinner holds;
			// the spinner only applies to the Mediate path. Both paths log the attempt first.
			if (mSelectedAdapter != null)
			{
				log("Show Interstitial with: " + mSelectedAdapter.getName());
				
				AdListener listener = new AdListener();
				listener.setAutoRetry(false);
				
				mSelectedAdapter.showInterstitial(TMTestActivity.this, "default", listener);
			}
			else
			{
				log("Show Interstitial");
				
				final String placement = (String) mStaticInterstitialSpinner.getSelectedItem();
				
				Tapdaq.getInstance().showInterstitial(TMTestActivity.this, placement, new AdListener());
			}
		}
		
	}
	
	private class OnClickShowVideoInterstitial implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			if (mSelectedAdapter != null)
			{
				log("Show Video Interstitial with: " + mSelectedAdapter.getName());
				
				AdListener listener = new AdListener();
				listener.setAutoRetry(false);
				
				mSelectedAdapter.showVideo(TMTestActivity.this, "default", listener);
			}
			else
			{
				log("Show Video Interstitial");
				
				final String placement = (String) mVideoInterstitialSpinner.getSelectedItem();
				
				Tapdaq.getInstance().showVideo(TMTestActivity.this, placement, new AdListener());
			}
		}
		
	}
	
	private class OnClickShowRewardInterstitial implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// The selected-network path passes the fixed placement "default" and null as the third
			// argument.
			if (mSelectedAdapter != null)
			{
				log("Show Reward Interstitial with: " + mSelectedAdapter.getName());
				
				AdListener listener = new AdListener();
				listener.setAutoRetry(false);
				
				mSelectedAdapter.showRewardedVideo(TMTestActivity.this, "default", null, listener);
			}
			else
			{
				log("Show Reward Interstitial");
				
				final String placement = (String) mRewardedIntersitialSpinner.getSelectedItem();
				
				Tapdaq.getInstance().showRewardedVideo(TMTestActivity.this, placement, new AdListener());
			}
		}
		
	}
	
	private class OnClickShowBanner implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			TMAdSize size = null;
			
			// Positions follow the items array built in onCreate. Any other position falls back to
			// STANDARD, so size is never null below.
			switch(mBannerSpinner.getSelectedItemPosition())
			{
				case 0:
					size = TMBannerAdSizes.STANDARD;
					break;
					
				case 1:
					size = TMBannerAdSizes.LARGE;
					break;
					
				case 2:
					size = TMBannerAdSizes.MEDIUM_RECT;
					break;
					
				case 3:
					size = TMBannerAdSizes.LEADERBOARD;
					break;
					
				case 4:
					size = TMBannerAdSizes.FULL;
					break;
					
				case 5:
					// Smart banners take their width from the current width of the adapter layout,
					// unscaled as it is scaled again below, and a fixed height of 50, instead of a
					// preset size.
					size = new TMAdSize((int) (mAdapterLayout.getWidth() / TMDevice.getDeviceScaleAsFloat(TMTestActivity.this)), 50, TMBannerAdSizes.SMART.name);
					break;
					
				case 6:
					size = TMBannerAdSizes.SKYSCRAPER;
					break;
					
				default:
					size = TMBannerAdSizes.STANDARD;
					break;
			}
			
			// Sizes are turned into pixels here. For the smart size with a 1080-pixel layout at
			// scale 3.0, the width 360 becomes 1080 again and the height 50 becomes 150.
			int width  = (int) (size.width * TMDevice.getDeviceScaleAsFloat(TMTestActivity.this));
			int height = (int) (size.height * TMDevice.getDeviceScaleAsFloat(TMTestActivity.this));
			
		    // A size with zero or negative dimensions, or a smart width taken before the layout
		    // has been measured, gives 0 here and falls back to WRAP_CONTENT.
		    width = width <= 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : width;
		    height = height <= 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : height;

		    // New params replace the old ones entirely, so both placement rules from createLayout
		    // have to be added again.
		    RelativeLayout.LayoutParams paramsBanner = new RelativeLayout.LayoutParams(width, height);
		    // The banner is placed under the native row, as createLayout first places it.
		    paramsBanner.addRule(RelativeLayout.BELOW, mShowNativeAdBtn.getId());
		    paramsBanner.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    mBanner.setLayoutParams(paramsBanner);
		    mBanner.requestLayout();
			
			// With a network selected, its adapter is passed to the banner's load; otherwise the
			// banner loads with the size alone. Neither path changes the listener's retry setting.
			if (mSelectedAdapter != null)
			{
				log("Load Banner with: " + mSelectedAdapter.getName());

				mBanner.load(TMTestActivity.this, size, mSelectedAdapter, new AdListener());
			}
			else
			{	
				log("Load Banner");
			
				mBanner.load(TMTestActivity.this, size, new AdListener());
			}
		}
		
	}
	
	private class OnClickClearBanner implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			log("Clear Banner");
			
			// The banner view stays in the panel; the next Show Banner sets new params and loads
			// into it again.
			mBanner.destroy(TMTestActivity.this);
		}
		
	}
	
	private class OnClickLoadOfferwall implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Offerwall requests use ad type 5, and here the direct path leaves the listener's
			// retry setting untouched. The Tapdaq path takes no placement.
			if(mSelectedAdapter != null)
			{
				mSelectedAdapter.loadOfferwall(TMTestActivity.this, new TDAdRequest("debug_id", 5, "default", new AdListener()));
			}
			else
			{
				Tapdaq.getInstance().loadOfferwall(TMTestActivity.this, new AdListener());
			}	
		}
	}
	
	private class OnClickShowOfferwall implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Shows on the selected network directly, or through Tapdaq when none is selected;
			// neither path writes a log line before the call.
			if(mSelectedAdapter != null)
			{
				mSelectedAdapter.showOfferwall(TMTestActivity.this, new AdListener());
			}
			else
			{
				Tapdaq.getInstance().showOfferwall(TMTestActivity.this, new AdListener());
			}
		}	
	}
	
	private class OnClickLoadNative implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// A fresh listener for each load collects this request's native ads and becomes the
			// one Show Native reads, so ads held by the previous listener are no longer reachable.
			mMediatedNativeAdListener = new AdListener();
			
			// Ads from either path are asked to start video muted.
			TDMediatedNativeAdOptions options = new TDMediatedNativeAdOptions().setStartVideoMuted(true);
			if(mSelectedAdapter != null)
			{
				mMediatedNativeAdListener.setAutoRetry(false);
				mSelectedAdapter.loadNativeAd(TMTestActivity.this, new TDAdRequest("debug_id", 6, "default", options, mMediatedNativeAdListener));
			}
			else
			{
				// The Tapdaq path sets auto retry on explicitly, while the selected-network path
				// turns it off.
				mMediatedNativeAdListener.setAutoRetry(true);
				String placement = (String)mMediatedNativeAdSpinner.getSelectedItem();
				
				Tapdaq.getInstance().loadMediatedNativeAd(TMTestActivity.this, placement, options, mMediatedNativeAdListener);
			}
		}
	}
	
	private class OnClickShowNative implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// Does nothing until a native ad has reached the latest load's listener; then the
			// first one is shown in the overlay. The ad stays in the list, so further presses show
			// the same ad again.
			if(mMediatedNativeAdListener != null && mMediatedNativeAdListener.getNativeAds().size() > 0)
			{
				TDMediatedNativeAd currentAd = mMediatedNativeAdListener.getNativeAds().get(0);
				mNativeAdLayoutContainer.setVisibility(View.VISIBLE);
				mNativeAdLayout.populate(currentAd);
			}
		}
	}
	
	private class AdListener extends TMAdListener
	{
		/**
		 * Native ads delivered to this listener, in arrival order. Each listener has its own list,
		 * and only the one stored in mMediatedNativeAdListener is ever read.
		 */
		private List<TDMediatedNativeAd> mMediatedNativeAds = new ArrayList<TDMediatedNativeAd>();
		
		public List<TDMediatedNativeAd> getNativeAds()
		{
			return mMediatedNativeAds;
		}
		
		public void removeNativeAd(TDMediatedNativeAd nativeAd)
		{
			mMediatedNativeAds.remove(nativeAd);
		}

		@Override
		public void didClose()
		{
			log("didClose");
		}
		
		@Override
		public void didFailToLoad(TMAdError error)
		{
			log("didFailToLoad. Errorcode: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
		}
		
		@Override
		public void didClick()
		{
			log("didClick");
		}
		
		@Override
		public void willDisplay()
		{
			log("willDisplay");
		}
		
		@Override
		public void didDisplay()
		{
			log("didDisplay");
		}
		
		@Override
		public void didLoad()
		{
			// Every load, of any ad type, also redraws the native creative list once it exists, so
			// its rows can reflect newly ready adverts.
			log("didLoad");
			
			if (mNativeAdapter != null)
			{
				mNativeAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void didLoad(TDMediatedNativeAd ad)
	    {
	        // The plain didLoad runs first, logging and refreshing the list, and only then is the
	        // ad stored, so Show Native can use it after this returns.
	        didLoad();
	        mMediatedNativeAds.add(ad);
	    }

		@Override
		public void didCustomEvent(Map<Object, Object> parameters)
		{
			log("didCustomEvent " + parameters.toString());
		}
		
		@Override
		public void didComplete()
		{
			log("didComplete");
		}
		
		@Override
		public void didEngagement()
		{
			log("didEngagement");
		}
		
		@Override
		public void didRewardFail(TMAdError error)
		{
			// The superclass implementation runs before the failure is logged.
			super.didRewardFail(error);
			log("didRewardFail. Errorcode: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
		}
		
		@Override
		public void onUserDeclined()
		{
			log("onUserDeclined");
		}
		
		@Override
		public void didVerify(String placement, String reward, int value, boolean success, Map<Object, Object> customData)
		{
			// Locale.ENGLISH keeps the formatted number and boolean the same whatever the device
			// locale.
			log(String.format(Locale.ENGLISH, "didVerify - Location: %s. Reward: %s. Value: %d. Valid: %b. Custom Data: %s", placement, reward, value, success, customData.toString()));
		}
	}
	
	private class OnClickShowNativeAd implements OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			// The button's label is a creative type's name. It is matched against each supported
			// type ignoring case, and with no break the last match wins. An unmatched label does
			// nothing.
			Button button = (Button) view;
			String type = button.getText().toString();
			
			
			CreativeType creativeType = null;
			List<CreativeType> creativeTypes = Tapdaq.getInstance().config(TMTestActivity.this).getSupportedCreativeTypes();
			for(CreativeType candidate : creativeTypes)
			{
				if (candidate.toString().equalsIgnoreCase(type))
				{
					creativeType = candidate;
				}
			}
			
			if (creativeType != null)
			{
				// The native list adapter holds the placement chosen for each creative type,
				// looked up here by the type's name.
				String placement = mNativeAdapter.getPlacement(creativeType.toString());
				
				// A press on a type that is not ready only starts a load. Once didLoad refreshes
				// the list, a later press fetches the ad.
				if (Tapdaq.getInstance().isNativeAdvertReady(TMTestActivity.this, creativeType, placement))
				{
					final TMNativeAd ad = Tapdaq.getInstance().getNativeAdvert(TMTestActivity.this, creativeType, placement, new AdListener());
					
					if (ad != null)
					{
						// The ad is handed to TMTestNativeActivity as JSON in the "Ad" extra. If
						// that activity is not declared in the manifest, only an error is logged
						// and nothing opens.
						if (isActivityAvailable(TMTestActivity.this, TMTestNativeActivity.class))
						{	
							Intent intent = new Intent(TMTestActivity.this, TMTestNativeActivity.class);
							
							Gson gson = new Gson();
							
							String json = gson.toJson(ad);
							
							intent.putExtra("Ad", json);

							startActivity(intent);
							
							TLog.debug("Native Ad Received");
						}
					}
					else
					{
						// Show no ad available
						AlertDialog.Builder builder = new AlertDialog.Builder(TMTestActivity.this);
						// A null ad despite the ready check is reported in a cancelable dialog
						// with only an OK button.
						builder.setTitle("No ad available");
						builder.setPositiveButton("OK", null);
						builder.setCancelable(true);
						
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				else
				{
					Tapdaq.getInstance().loadNativeAdvert(TMTestActivity.this, creativeType, placement, new AdListener());	
				}
			}
		}
		
	}
	
	/**
	 * Asks the package manager which activities resolve the explicit intent with
	 * MATCH_DEFAULT_ONLY. One or more matches counts as declared; none logs an error naming the
	 * class and returns false.
	 */
	private boolean isActivityAvailable(Context context, Class<?> activity)
	{
		boolean success = false;
		
		Intent intent = new Intent(context, activity);
		
		if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
		{
			success = true;
		}
		else
		{
			TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", activity.getName()));
		}
		
		return success;
	}
}
