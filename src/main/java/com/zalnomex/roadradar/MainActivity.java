/*
 * Drives the app's single screen: onCreate inflates the drawer layout and custom action bar, then
 * starts in-app billing setup, and only a successful setup builds the page fragments, the fragment
 * manager and the StreamController before calling startRoutine. startRoutine loads data only when
 * a network and GPS are both on; otherwise it shows a settings dialog. When both are on, it starts
 * location requests, shows a spinner and starts a self-rescheduling handler loop that fetches
 * events for the last known location. In the free version a second handler fires once to set
 * blockedMap and show the purchase dialog. Purchase results reach onActivityResult, which stores
 * the full-version flag in shared preferences and tells every page.
 */
package com.zalnomex.roadradar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.zalnomex.simpleinappbillingv3.ui.base.BlundellActivity;
import com.zalnomex.simpleinappbillingv3.ui.utils.Navigator;

public class MainActivity extends BlundellActivity {

	/**
	 * Set to true only by mHandler once the free-version delay runs out; nothing in this class
	 * sets it back to false.
	 */
	public static boolean blockedMap = false;
	
	/**
	 * Sent to mainPage's Handler.Callback from the refresh loop, to rotate the banner in the free
	 * version.
	 */
	private final int CHANGE_BANNER = 19;
    /**
     * Both handlers use this code, and each gives it its own meaning: mHandler opens the purchase
     * dialog, while mEventsHandlerUpdater runs one event refresh.
     */
    private final int MSG_UPDATE_TIMER = 111;
    private final int MSG_STOP_TIMER = 112;

    private String tag = "MainActivity";
	
	public DrawerLayout drawerLayout;
	private StreamController dataUpdater;
	public static boolean firstTimeLoadData = true;
	public static boolean firstLocalized = true;
	/**
	 * Written by startRoutine and read only there, as the gate for starting location requests and
	 * the refresh loop.
	 */
	private boolean readyToLoadingData = false;
	
	/**
	 * Set to true by startRoutine and cleared by onPause and onStop, so it is true only between a
	 * successful start and the next pause or stop.
	 */
	public static boolean notificationsEnabled = false;

	/**
	 * Static, so the price fetched by the first successful billing setup carries over to later
	 * activity instances and is never fetched again.
	 */
	public static String price;
	
	/**
	 * Stays null until billing setup succeeds; code that can run earlier checks it for null first.
	 */
	public WsdFragmentManager fragmentMan;
	
	public NotificationManager mNotificationMan;
	/** hold actual localization*/
	public LatLng location = new LatLng(48.144156, 17.11283);	
	/** action bar of fragment*/
	private ImageView imgLeftActIcon, imgRightActIcon;
	private LinearLayout llLeftActIcon; 
	private TextView txtBack, txtTitle;
	private ProgressBar pbLoadingEvents;
	
	/** dialogs asking the user to turn on the location and network services */
	private BaseDialog 
	dialogLocationService, 
	dialogNetworkService;
	
	/**
	 * Built once by startPurchaseDialog and reused on later calls.
	 */
	private Dialog dialogPurchase;
	
	/** pages that started on application start- cache */
    public AboutPage aboutPage;
    public MorePage morePage;
    public EventsPage eventsPage;
    public SettingsPage settingsPage;
    /**
     * Declared as SherlockFragment but cast to Handler.Callback, AppPremiumUpgrading and MainPage
     * elsewhere, so the object assigned here must implement all of them.
     */
    public SherlockFragment mainPage;
    
    
    /** section for different titles*/
    private String stringSettingsPage;
    private String stringAboutPage;
    private String stringMainPage;
    private String stringEventsPage;
    private String stringMorePage;
    
    /**
     * Fetched from the singleton on the first full startRoutine; the null check there keeps
     * mainPage from being added as a callback again on each resume.
     */
    LocationDetector locationDetector;
    
    /** dialog to loading all data*/
    ProgressDialog dialogLoadingData;

    Handler handler;
    
	/**
	 * One-shot timer that blocks the map and opens the purchase dialog; startUpdateListEvents
	 * schedules it only when the app is not the full version.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_TIMER:
					MainActivity.blockedMap = true;
					startPurchaseDialog();
				break;
			}
		}
	};

	
	/**
	 * Reads the flag written after a purchase or an ownership check. shPref is assigned partway
	 * through onCreate, so calling this any earlier would hit a null reference.
	 */
	public boolean isFullApp() {
		return shPref.getBoolean("is_full_ver", false);
	}
	
	private SharedPreferences shPref;

	IabHelper billingHelper ;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate( savedInstanceState );
        // Must come before attachSources and createActionBar, because both look up views in this
        // layout.
        setContentView(R.layout.drawer_layout);

        Log.d(tag, "onCreate() called");
        
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Publishes this instance through a static field so that code outside the activity can
        // reach it.
        WsdApp.mainActivity = this;

        attachSources();
        createActionBar();
        
        shPref = getSharedPreferences("wsd_user_settings", Context.MODE_PRIVATE);
        
        billingHelper = IabHelper.getInstance(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
            	Log.d(tag, "onIabSetupFinished() called");
            	// When setup fails, the pages, fragmentMan and dataUpdater are never created, so
            	// onResume skips startRoutine and the null checks in the navigation methods take
            	// effect.
            	if (result.isSuccess()){

                    if (price == null) {
                        price = billingHelper.getPrice("com.zalnomex.fullappversion");

                        Log.d(tag, "Price is:" + price );
                    }
                    // check if app was bought now or before
                    if(!isFullApp()) {

                        Log.d(tag, "app is in free version");

                        if (billingHelper.isOwnedFullVersion() ) {  // in case if app was installed on other device (tablet) or was installed over used phone
                            // Commits the flag at once, so later isFullApp calls (the purchase
                            // timer, banner rotation) treat the app as full.
                            shPref.edit().putBoolean("is_full_ver", true ).commit();
                            Log.d(tag, "update on full version, maybe app was reinstaled");
                        }
                    } else {
                        Log.d(tag, "app is in full version");
                    }
                    // The helper is released here, once the price and ownership have been read;
                    // this activity does not use it again afterwards.
                    billingHelper.dispose();

            		// instantiate all pages
                    mainPage 	= new MainPage();
                    eventsPage 	= new EventsPage();
                    settingsPage= new SettingsPage();
                    // Lets the settings page report changes straight to the main page, which must
                    // implement Handler.Callback.
                    settingsPage.setCallback((Handler.Callback) mainPage);
                    aboutPage 	= new AboutPage();
                    morePage 	= new MorePage();                    
                    mNotificationMan = new NotificationManager();
                    
                    fragmentMan = new WsdFragmentManager(getSupportFragmentManager(), mainPage);

                    if (dataUpdater == null){
                        Log.d(tag, "creating new dataUpdater");
                        dataUpdater = new StreamController((Handler.Callback) mainPage, eventsPage, mNotificationMan);
                    } else{
                        // An existing controller is kept but repointed at the freshly built pages.
                        dataUpdater.setCallbacks((Handler.Callback) mainPage, eventsPage, mNotificationMan);
                    }

                    // start only once the billing setup has finished
                    startRoutine();
            	}
            }
        });
    }

    @Override
    public void onResume(){
    	super.onResume();
        Log.d(tag, "onResume() called");
        
        // dataUpdater is null until billing setup has built the pages, so until then the first
        // start is left to the setup callback.
        if (dataUpdater != null){
        	startRoutine();
        }
    }
    
    /**
     * Each call checks the network, then GPS. If the network is off, only the network dialog is
     * shown and GPS is not checked until the next resume.
     */
    private void startRoutine(){
		notificationsEnabled = true;

    	if (!isNetworkConnected()) { // if there is no connecton, ask to enable it
	    	checkNetworkConnection();
            
	    	readyToLoadingData = false;
    	} else {
    		// localizes the user
    		readyToLoadingData = true;
    		
    		if (!isLocationServiceEnabled()){
    			checkLocationService();
    			
    			readyToLoadingData = false;
    		} else {
    			readyToLoadingData = true;
    			
    			// Lazy setup here means a resume after a stop reuses the same detector and
    			// callback and just asks for location again.
    			if (locationDetector == null){
    				locationDetector = LocationDetector.getInstance(); 
    				locationDetector.addCallback((Handler.Callback) mainPage);
    			}
    			
    			if(readyToLoadingData) {
    				// Location requests start before the first refresh tick, which needs
    				// getLastKnownLocation; a null location only skips that tick's fetch.
    				locationDetector.tryStartRequestForLocation();

                    showLoadingDataDialog();

    				startUpdateListEvents();
    			}
    		}
    	}
    }
    
    /**
     * The dialogs are dismissed here, and startRoutine builds them again on the next resume if the
     * services are still off.
     */
    public void onPause(){
    	super.onPause();
        Log.d(tag, "onPause() called");
    	
        if (dialogLocationService != null) {
        	dialogLocationService.dismiss();
        }
        
        if (dialogNetworkService != null) {
            dialogNetworkService.dismiss();
        }

    	notificationsEnabled = false;

    }
    
    public void onStart(){
    	super.onStart();
        Log.d(tag, "onStart() called");
        
        // start doing analytics stuff
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    /**
     * Stops GPS updates and the refresh loop. mHandler's one-shot purchase timer is not removed
     * here.
     */
    public void onStop(){
    	super.onStop();
        Log.d(tag, "onStop() called");

        notificationsEnabled = false;

        // kill location provider
        if (locationDetector != null) {
        	locationDetector.stopRequestGpsLocationUpdates();
        }
    	
        // stop doing analytics stuff
        EasyTracker.getInstance(this).activityStop(this);
        
        // Clears any pending refresh tick so the loop does not keep running while the activity is
        // stopped.
        mEventsHandlerUpdater.sendEmptyMessage(MSG_STOP_TIMER);
    }
    
    public void onDestroy(){
    	super.onDestroy();
        Log.d(tag, "onDestroy() called");

    	if (fragmentMan != null)	// the pages exist only once the billing setup has succeeded
    		fragmentMan.goToFragment(0);

    }
    
    private void checkNetworkConnection(){
		// check if Network on in settings, if not -> open him
    	if (!isNetworkConnected()) { 
    		
    		// The callback gets a Message from the dialog; returning false leaves the message
    		// unhandled, so the default handling still runs.
    		dialogNetworkService = new BaseDialog(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 100) {// user clicked on Cancel button
						
						// minimze the app
						moveTaskToBack(true);
					}
					return false;
				}
			}, R.string.netowrk_settings, R.string.wanna_turn_on_network, Settings.ACTION_SETTINGS, 50, true);
    		// Not cancelable, so the user must choose a button; Cancel sends the whole task to the
    		// back instead of leaving the app with no data.
    		dialogNetworkService.setCancelable(false);
    		dialogNetworkService.show(getSupportFragmentManager(), tag);
    	}
    }

    /**
     * Reuses one ProgressDialog across restarts and sets it up again each time before showing it.
     */
    private void showLoadingDataDialog() {

        // local dialog when data are loading
        if (dialogLoadingData==null) dialogLoadingData = new ProgressDialog(this);
        dialogLoadingData.setMax(100);
        dialogLoadingData.setMessage(getResources().getString(R.string.String0062));
        dialogLoadingData.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialogLoadingData.setCancelable(false);


        // show it
        dialogLoadingData.show();
    }


    /**
     * Meant to be called once loading ends; the dialog is created only by showLoadingDataDialog,
     * so calling this first would dereference null.
     */
    public void hideLoadingDataDialog() {
        dialogLoadingData.dismiss();
    }
	
	/**
	 * Returns true only when an active network exists and it is connected or connecting, or Wi-Fi
	 * is enabling or enabled. Example: active info present but disconnected, with Wi-Fi enabled,
	 * gives true; with no active network, the result is false whatever the Wi-Fi state.
	 */
	private boolean isNetworkConnected() {
		            ConnectivityManager connectivityManager =
		            		(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		            
		            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		            
		            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		            boolean wifiStatus =false;
		            if(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING ||
			    	    	wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED  ) {

                        wifiStatus = true;
                    }

		            if(activeNetInfo != null && (activeNetInfo.isConnectedOrConnecting() || wifiStatus)){
		                    return true;
		            } else {
		                    return false;
		            }
	}
	
    /**
     * Only the GPS provider counts, so network-based location alone is reported as disabled; any
     * exception from the provider check also gives false.
     */
    private boolean isLocationServiceEnabled() {
    	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	boolean gps_enabled = false;
    	
    	try{ 
    		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);  
    	}catch(Exception ex){  
    		
    	}
    	
    	return gps_enabled;
    }
    
	private void checkLocationService(){
		// check if Location service is on, if location service turned off - call the setting to turn on
    	if (!isLocationServiceEnabled()) {
    		
    		dialogLocationService = new BaseDialog(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 100) {// user clicked on Cancel button
						
						// minimze the app
						moveTaskToBack(true);
					}
					return false;
				}
			}, R.string.location_settings, R.string.wanna_turn_on_gps, Settings.ACTION_LOCATION_SOURCE_SETTINGS, 45, true);
    		// Unlike the network dialog this one can be dismissed; 45 matches the request code
    		// that onActivityResult uses to retry location.
    		dialogLocationService.setCancelable(true);
    		dialogLocationService.show(getSupportFragmentManager(), tag);
    	}
	}
	
	/**
	 * Titles are loaded once here for changeActionBar to pick from later.
	 */
	private void attachSources() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// attach titles for pages
		stringSettingsPage	=	getResources().getString(R.string.String0004);
		stringAboutPage		=	getResources().getString(R.string.String0003);
		stringMainPage		= 	getResources().getString(R.string.String0001);
		stringEventsPage	=	getResources().getString(R.string.String0005);
		stringMorePage		=	getResources().getString(R.string.String0023);
	}
	
	@Override
	public void onBackPressed() {
		// Before billing setup succeeds fragmentMan is null, so the index falls back to 0 and the
		// task moves to the back.
		int currItem = fragmentMan == null ? 0 : fragmentMan.getCurrentItem();
		Log.d(tag, "onBackPressed() called, currItem:" + currItem);
    	// Steps back one page by index, so from page 2 it goes to page 1; at page 0 it sends the
    	// task to the back rather than finishing the activity.
    	if (currItem > 0 ){
    		// for sync with selected icon
    		fragmentMan.goToFragment(--currItem);
    	}else{
    		moveTaskToBack(true);
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult(), requestCode:" + requestCode + ", resultCode:" + resultCode);
		// Only a RESULT_CANCELED return from the location settings screen triggers a new location
		// request.
		if (requestCode == 45) { // when user turn on Location service
			if (resultCode == RESULT_CANCELED) {
				Log.d(tag, "getting from SettingsLocation()");
				LocationDetector.getInstance().tryStartRequestForLocation();
			}
		}

        // check responses from BillingManager
        if( Navigator.REQUEST_PURCHASE_APP == requestCode ) {
            if (data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                Log.d(tag, "purchaseData:" + purchaseData);
            }
            if( RESULT_OK == resultCode ) {  // when user bought

                Log.d(tag, "You have bought the com.zalnomex.fullappversion");

                // Committed before the pages are told, so any isFullApp call they make already
                // sees the full version.
                shPref.edit().putBoolean("is_full_ver", true).commit();

                ((AppPremiumUpgrading)mainPage).onUpgradeChanged(true);
                eventsPage.onUpgradeChanged(true);
                settingsPage.onUpgradeChanged(true);
                fragmentMan.onUpgradeChanged(true);
            }
        }
	}

    /**
     * Handles the left action-bar icon: on any later page it steps back one index, and only on
     * page 0 does it open the settings page.
     */
    public void goToSettingsPage() {
        if (fragmentMan == null)
            return;
        int currItem = fragmentMan.getCurrentItem();
        if (currItem > 0 ){
            // for sync with selected icon
            fragmentMan.goToFragment(--currItem);
        }else{
            fragmentMan.goToFragment(settingsPage);
        }
    }

    /**
     * Builds the custom header once and wires its two icons; the left one always calls
     * goToSettingsPage, and the right one depends on the current fragment.
     */
    public void createActionBar(){
        View header = getLayoutInflater().inflate(R.layout.actionbar_header, null);

        pbLoadingEvents = (ProgressBar) header.findViewById(R.id.pb_loading_events);
        txtBack = (TextView) header.findViewById(R.id.txt_back);
        txtTitle = (TextView) header.findViewById(R.id.program_title);

        imgLeftActIcon = (ImageView) header.findViewById(R.id.imgLeftActIcon);
        llLeftActIcon = (LinearLayout) header.findViewById(R.id.llLeftActIcon);
        llLeftActIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View imgView) {
                goToSettingsPage();
            }
        });
        imgRightActIcon = (ImageView) header.findViewById(R.id.imgRightActIcon);
        imgRightActIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View imgView) {
                if(fragmentMan == null)
                    return;
                // From the main page the right icon opens the events page; from any other page it
                // opens the about page.
                if(fragmentMan.getCurrentFragment() instanceof MainPage ) {
                    fragmentMan.goToFragment(eventsPage);
                } else {
                    fragmentMan.goToFragment(aboutPage);
                }
            }
        });

        // The custom view replaces the standard title, logo and home area, which the next calls
        // turn off.
        getSupportActionBar().setCustomView(header);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);


    }
    /**
     * The title comes from the fragment's type, and an unknown type leaves it empty; the icons
     * come from the page index. The about page is the only one that hides the right icon.
     */
    public void changeActionBar(SherlockFragment fragment, int pos) {
        String title = null;

        if(fragment instanceof MainPage ) {
            title=stringMainPage;

            imgRightActIcon.setVisibility(View.VISIBLE);
        } else if(fragment instanceof SettingsPage ) {
            imgRightActIcon.setVisibility(View.VISIBLE);


            title=stringSettingsPage;
        } else if(fragment instanceof AboutPage ) {
            title=stringAboutPage;
            imgRightActIcon.setVisibility(View.GONE);
        } else if(fragment instanceof EventsPage ) {
            title = stringEventsPage;

            imgRightActIcon.setVisibility(View.VISIBLE);
        } else if(fragment instanceof MorePage ) {
            title = stringMorePage;

            imgRightActIcon.setVisibility(View.VISIBLE);
        }

        txtTitle.setText(title);

        boolean isMenuPage = true;  // which page to show

        // Only index 0 shows the setup and alerts icons with no back text; every other index shows
        // a back arrow and the about icon.
        switch (pos) {
            case 0:     // main page, menu page
                isMenuPage = false;
                break;
            default:
                isMenuPage = true;
        }

        if (!isMenuPage) {
            imgLeftActIcon.setImageResource(R.drawable.ico_setup_2x);
            imgRightActIcon.setImageResource(R.drawable.ico_alerts_2x);

            txtBack.setVisibility(TextView.INVISIBLE);
        } else {
            txtBack.setVisibility(TextView.VISIBLE);
            imgLeftActIcon.setImageResource(R.drawable.ic_action_previous_item);
            imgRightActIcon.setImageResource(R.drawable.ico_about_2x);

        }
    }

    /**
     * Takes one of View's visibility constants; the refresh loop passes VISIBLE before each fetch.
     */
    public void setProgressStatus(int visibilityStatus){
        pbLoadingEvents.setVisibility(visibilityStatus);
    }

    /**
     * Builds a full-screen translucent dialog once with a wrap-content, centered window and a
     * dimmed background, then reuses it.
     */
    public void startPurchaseDialog() {

        if (dialogPurchase == null){
            dialogPurchase = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialogPurchase.setContentView(R.layout.dialog_purchase);

            Window window = dialogPurchase.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(0x7F000000));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ImageView imgPurchase = (ImageView) dialogPurchase.findViewById(R.id.imgPurchase);
            imgPurchase.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((MainPage)mainPage).setTabHost(1);


                    // After switching the main page's tab, both fragments are passed so the
                    // manager can go to settings by way of the main page.
                    fragmentMan.goToFragment(mainPage,settingsPage);


                    dialogPurchase.cancel();
                }
            });

            ImageView imgCancelPurchase = (ImageView) dialogPurchase.findViewById(R.id.imgCancelPurchase);
            imgCancelPurchase.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((MainPage)mainPage).setTabHost(1);

                    dialogPurchase.cancel();
                }
            });
        }

        // The guard stops a second show call when the timer fires while the dialog is already up.
        if (!dialogPurchase.isShowing()) dialogPurchase.show();

    }

    Thread updateThread;
    /**
     * Self-rescheduling refresh loop: each MSG_UPDATE_TIMER tick fetches events, rotates the
     * banner if needed and queues the next tick; MSG_STOP_TIMER ends the loop.
     */
    Handler mEventsHandlerUpdater = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TIMER:
                    // Stores the last known fix in the public location field; a null fix skips
                    // this tick's fetch, but the next tick is still queued.
                    if( ( location = locationDetector.getLastKnownLocation() ) != null ) {
                        setProgressStatus(View.VISIBLE);

                        dataUpdater.getNewEvents(location);
                    }
                    // rotate the banner in the free version
                    if(!isFullApp()) {
                        Log.d(tag, "changing banner");
                        ((Handler.Callback)mainPage).handleMessage(new Handler().obtainMessage(CHANGE_BANNER));

                    }
                    // Rescheduling on every tick keeps the loop going until MSG_STOP_TIMER removes
                    // the pending message.
                    mEventsHandlerUpdater.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, Config.timeGetEvents);
                    break;
                case MSG_STOP_TIMER:
                    Log.d(tag, "MSG_STOP_TIMER");
                    mEventsHandlerUpdater.removeMessages(MSG_UPDATE_TIMER);
                    break;
            }
        }
    };

    /**
     * Starts the refresh loop; in the free version it also arms the 15-second purchase timer each
     * time it runs.
     */
    private void startUpdateListEvents() {

        if(!isFullApp())
		    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 15000L);	// for blocking map and start purchase dialog

        mEventsHandlerUpdater.removeMessages(MSG_UPDATE_TIMER);	// restarted, not doubled, when resumed after a pause alone
        // The first tick runs right away instead of waiting one full interval.
        mEventsHandlerUpdater.sendEmptyMessage(MSG_UPDATE_TIMER);
    }
}
