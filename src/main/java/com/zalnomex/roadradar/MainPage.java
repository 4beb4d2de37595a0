/*
 * Shows a three-tab page with a map, a radar and a speedometer, all driven by Handler messages
 * that arrive through handleMessage. Event lists go to updateMap. It redraws the map markers and
 * places a radar icon for each event within 20 distance units, using a bearing turned into polar
 * pixel coordinates. Location fixes update the speedometer text and needle through getBaseSpeed
 * and rotate. When isFullVer is true, each fix is also checked against two speed limits that can
 * sound an alert. Orientation readings set currentDegree, which turns the radar icons and, in map
 * mode 3, the map bearing. The map fragment is added in onResume and removed in onPause, and the
 * map is set up once, on its first camera change after each resume.
 */
package com.zalnomex.roadradar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zalnomex.data_structures.EventDataStruct;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Handler.Callback lets other components post messages that this page handles. SensorEventListener
 * receives orientation readings. onUpgradeChanged, the override further down, switches the banner
 * when isFullVer changes.
 */
public class MainPage extends SherlockFragment implements Handler.Callback, SensorEventListener, AppPremiumUpgrading {

	/**
	 * Values of Message.what handled in handleMessage; several of the cases there use bare numbers
	 * (21, 22, 30 to 35, 50) instead of named constants.
	 */
	private final int OBTAIN_NEW_EVENTS = 10;
	private final int UPDATE_LOCATION = 12;
	private final int SET_DISTANCE_UNIT = 13;
	private final int UPDATE_SPEED_LIMIT1 = 14;
	private final int UPDATE_SPEED_LIMIT2 = 15;
	private final int OBTAIN_ADDRESS = 16;
	private final int CHANGE_BANNER = 19;

	/**
	 * dialogAddEvent is built once and reused, while dialogSendEvent is built anew for each chosen
	 * event type.
	 */
	private Dialog dialogAddEvent,dialogSendEvent;
	private RelativeLayout rlRadar, rlAddEvent, rlFrameLayout;
	RelativeLayout rlSpeedoMeter;
	/**
	 * imgLimit1 and imgLimit2 are created in code rather than taken from the layout, and only
	 * while both are null, so the same two views outlive each call to onCreateView.
	 */
	ImageView imgBgRadar,imgRadar,imgModeSelector, imgRotor, imgLimit1, imgLimit2, imgOverrider, imgStaticOverrider;
	TextView txtSpeedMeter, txtSpeedUnit;
	/**
	 * Tab labels, read from resources in onCreate before the tabs are built.
	 */
	String map, radar, speedometer;
	/**
	 * Loaded from the settings file in onCreate and later replaced by messages or
	 * onUpgradeChanged.
	 */
	private boolean isFullVer, isKmUnit, isInternational;
	/**
	 * Limits in km/h, compared with the location speed times 3.6 whatever unit is shown; they
	 * default to 50 and 130.
	 */
	private int speed1Value, speed2Value;

	private String localCountry;

	private Marker marker;

	private String speedUnit;
	/**
	 * Last known position; null until a fix arrives, and many methods skip their work while it is
	 * null.
	 */
	private Location markerLocation;
	private GoogleMap mMap;
	private SupportMapFragment supportMapFragment;
	/**
	 * Replaced as a whole by messages OBTAIN_NEW_EVENTS and 32, never edited in place.
	 */
	private List<EventDataStruct> events;

	/**
	 * One player for the alert sound, created in onCreate and started by notifySound.
	 */
	private MediaPlayer mp;
	boolean isSpeed1Limit, isSpeed2Limit;

	// for orientation
	SensorManager mSensorManager;
	/**
	 * Loaded from R.anim.rotate in onCreate and started on imgRadar in each onResume.
	 */
	Animation animRadar;

	// screen metrics
	Display display;
	WindowManager wm;
	/**
	 * Starts as the display width but is overwritten with the radar background's measured width
	 * whenever icons are placed.
	 */
	int width;
	float density;

	/**
	 * One of these five backgrounds is picked at random for each banner that getBanner builds.
	 */
	private Integer[] arrBannersRes = { R.drawable.banner_1_2x,
			R.drawable.banner_2_2x, R.drawable.banner_3_2x,
			R.drawable.banner_4_2x, R.drawable.banner_5_2x };

	/**
	 * Fixed rotation offsets in degrees. relAngDyn is also added to every needle angle, so a speed
	 * of 0 puts imgRotor at 135 degrees.
	 */
	private final int relAngStat = 247;
	private final int relAngDyn = 135;
	private float widthpx;
	/**
	 * Needle angle of the last shown speed, stored without the relAngDyn offset; the next needle
	 * rotation starts from it.
	 */
	private int lastAngle = 0;

	// 1 - free scrolling (default), 2 - following the position,
	// 3 - following the position and the heading
	private int mapMode = 1;

	TabHost tabHost;

	TabWidget tabs;

	private SharedPreferences settings;
	/**
	 * Filled side by side in updateMap in the order icons are added to rlRadar, so entry i of each
	 * list belongs to radar child i.
	 */
	private List<Double> listAngleEvents = new ArrayList<Double>();
	private List<Float> listDistanceEvents = new ArrayList<Float>();

	private LocationManager locationManager;
	/**
	 * Negated compass azimuth from the latest sensor reading, added to each event bearing in
	 * refreshIconPosition.
	 */
	private float currentDegree = 0f;

	/**
	 * False until the first camera change after onResume has set up the map; onPause and
	 * onSaveInstanceState reset it so the next map is set up again.
	 */
	private boolean resumeCalled = false;
	
	/**
	 * Static, so one handle serves every instance; it stays null when the field is not found.
	 */
	private static Field sChildFragmentManagerField;
	
	/**
	 * Reads the stored settings and system services and loads the resources that the later view
	 * building needs. Nothing here touches views, since onCreateView runs afterwards.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate() called");
		
		// reflective handle on the child fragment manager, reset in onDetach
		Field f = null;
		try {
			// Looks up the support Fragment's private child manager field by reflection; onDetach
			// uses it to clear that field.
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
			Log.d(tag, "Error getting mChildFragmentManager field", e);
		}
		sChildFragmentManagerField = f;

		// content is taken from WsdApp.mainActivity when the fragment object is constructed, so
		// that activity must already exist before this page is created.
		this.stringDisableBanner = content.getResources().getString(
				R.string.String0018);
		density = content.getResources().getDisplayMetrics().density;
		// Each getter below falls back to its default when the key was never written.
		settings = content.getSharedPreferences("wsd_user_settings",
				Context.MODE_PRIVATE);
		speed1Value = settings.getInt("speed1_value", 50);
		speed2Value = settings.getInt("speed2_value", 130);
		isKmUnit = settings.getBoolean("is_km_unit", true);
		isFullVer = settings.getBoolean("is_full_ver", false);
		isInternational = settings.getBoolean("is_international_warn", true);
		isSpeed1Limit = settings.getBoolean("speed_limit1_enable", true);
		isSpeed2Limit = settings.getBoolean("speed_limit2_enable", true);

		wm = (WindowManager) content
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		width = display.getWidth();
		if (mp == null)	// one player for the page, not a new one on each return to it
			mp = MediaPlayer.create(content, R.raw.speedlimit);

		// Seeds markerLocation from the last known fix, so the add-event dialog and the camera
		// have a position before the first location message.
		tryInitMarkerLocation();

		mSensorManager = (SensorManager) content
				.getSystemService(Context.SENSOR_SERVICE);

		animRadar = AnimationUtils.loadAnimation(content, R.anim.rotate);

		map = content.getResources().getString(R.string.String0007);
		radar = content.getResources().getString(R.string.String0008);
		speedometer = content.getResources().getString(R.string.String0009);

		// Placeholder only; onResume replaces it with a WsdSupportMapFragment before anything is
		// added to the child manager.
		supportMapFragment = new SupportMapFragment();

	}

	/**
	 * Does nothing once a position exists. Otherwise it prefers the network provider's last fix
	 * over GPS, and markerLocation stays null when neither has one.
	 */
	private void tryInitMarkerLocation() {
		if (markerLocation == null) {
			locationManager = (LocationManager) content
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)
				markerLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			else if (locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
				markerLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			Log.d(tag, "succes try get last know location");
		}
	}

	/**
	 * Builds the tabs, the banner and the child views, then wires the listeners. The tab indices 0
	 * map, 1 radar and 2 speedometer are relied on by getCurrentTab, setTabHost and the tab
	 * listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A view left over from an earlier onCreateView is detached from its parent before a new
		// one is inflated into this.view.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		this.view = inflater.inflate(R.layout.main_page, container, false);

		tabs = (TabWidget) view
				.findViewById(android.R.id.tabs);
		tabHost = (TabHost) view.findViewById(R.id.tabhost);
		// setup() must run before addTab when a TabHost is found by id in an inflated layout.
		tabHost.setup();

		tabHost.addTab(tabHost
				.newTabSpec("map")
				.setIndicator(
						createTabView(tabHost.getContext(),
								map)).setContent(R.id.main_map));
		tabHost.addTab(tabHost
				.newTabSpec("radar")
				.setIndicator(
						createTabView(tabHost.getContext(),
								radar))
								.setContent(R.id.main_radar));
		tabHost.addTab(tabHost
				.newTabSpec("speedometer")
				.setIndicator(
						createTabView(tabHost.getContext(),
								speedometer))
								.setContent(R.id.main_speed_meter));

		// Only leaves the map tab under the conditions checked in setTabHost; on a fresh view it
		// usually does nothing.
		setTabHost(1);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String strTab) {
				Log.d(tag, "onTabChanged:" + strTab);
				// Selecting the map without isFullVer always opens the purchase dialog. When
				// MainActivity.blockedMap is set, the radar tab (index 1) is selected first.
				if (strTab.equals("map") && !isFullVer) {
					if (MainActivity.blockedMap) {
						tabHost.setCurrentTab(1);

					}
					content.startPurchaseDialog();
				}

			}
		});

		// Must run before setListeners, which needs imgModeSelector and rlAddEvent to have been
		// looked up.
		attachViewSources();
		setListeners();
		Log.d(tag, "tabs height:" + tabs.getLayoutParams().height);
		return view;
	}

	private int getCurrentTab() {
		return tabHost.getCurrentTab();
	}

	/**
	 * Moves to pos only when the map is blocked, the tab host exists and has focus, and the map
	 * tab (index 0) is showing; otherwise it does nothing.
	 */
	public void setTabHost(int pos) {
		if (MainActivity.blockedMap&&tabHost!=null && tabHost.isFocused()
				&& tabHost.getCurrentTab() == 0) {
			tabHost.setCurrentTab(pos);

		}
	}

	private String stringDisableBanner;

	/**
	 * Builds a banner with a random background and centred white text, and a tap on it opens the
	 * settings page. Callers pass their own RelativeLayout parameters to addView, and these
	 * replace the LinearLayout ones set here.
	 */
	private RelativeLayout getBanner() {
		// Create banneer
		Random rand = new Random();
		// nextInt(5) returns 0 to 4, which covers every index of arrBannersRes.
		int random = rand.nextInt(arrBannersRes.length);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView txtDisableBanner = new TextView(content);
		txtDisableBanner.setLayoutParams(layoutParams);
		txtDisableBanner.setText(stringDisableBanner);
		txtDisableBanner.setTextAppearance(content,
				R.style.TextAppearance_Medium);
		txtDisableBanner.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout rlBanner = new RelativeLayout(content);
		rlBanner.setLayoutParams(layoutParams);
		rlBanner.setBackgroundResource(arrBannersRes[random]);

		rlBanner.addView(txtDisableBanner, lp);

		rlBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content.goToSettingsPage();
			}
		});

		return rlBanner;

	}

	/**
	 * Looks up the child views and sets the starting rotations of the speedometer parts. It also
	 * adds the banner when isFullVer is false; notifyBanner later treats rlFrameLayout's child at
	 * index 1 as that banner.
	 */
	private void attachViewSources() {
		rlFrameLayout = (RelativeLayout) view.findViewById(R.id.rlFrameLayout);
		if (!isFullVer) {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlFrameLayout.addView(getBanner(), lp);
		}

		rlSpeedoMeter = (RelativeLayout) view.findViewById(R.id.rlSpeedoMeter);
		rlAddEvent = (RelativeLayout) view.findViewById(R.id.rl_add_new_event);

		imgRadar = (ImageView) view.findViewById(R.id.imgRadar);

		imgBgRadar = (ImageView) view.findViewById(R.id.imgBgRadar);
		imgRotor = (ImageView) view.findViewById(R.id.imgRotor);
		imgOverrider = (ImageView) view.findViewById(R.id.imgOverriderDynamic);
		imgStaticOverrider = (ImageView) view
				.findViewById(R.id.imgOverriderStatic);

		// Created only once, which is why setLimitVisible first detaches them from any speedometer
		// of an earlier view.
		if (imgLimit1 == null && imgLimit2 == null) {
			// View overridable animated
			imgLimit1 = new ImageView(content);
			imgLimit1.setTag(1);
			imgLimit2 = new ImageView(content);
			imgLimit2.setTag(2);

			imgLimit1.setImageResource(R.drawable.bg_speedometer_limit__2x);
			imgLimit2.setImageResource(R.drawable.bg_speedometer_limit__2x);
		}

		// Limit markers show only when isFullVer is true; each is turned to the angle of its
		// limit, so 50 km/h gives getBaseSpeed(50) = 16 * 3 = 48 degrees.
		if (isFullVer) {
			setLimitVisible(imgLimit1, isSpeed1Limit);
			setLimitVisible(imgLimit2, isSpeed2Limit);

			if (isSpeed1Limit) {
				rotate(imgLimit1, getBaseSpeed(speed1Value),
						getBaseSpeed(speed1Value));
			}
			if (isSpeed2Limit) {
				rotate(imgLimit2, getBaseSpeed(speed2Value),
						getBaseSpeed(speed2Value));
			}
		}

		// Zero-length rotations that hold the overrider images at their fixed offsets.
		rotate(imgStaticOverrider, relAngStat, relAngStat);
		rotate(imgOverrider, relAngDyn, relAngDyn);

		// The needle starts at the speed-0 angle, relAngDyn, which matches lastAngle starting at
		// 0.
		rotate(imgRotor, relAngDyn, relAngDyn);

		txtSpeedMeter = (TextView) view.findViewById(R.id.txtSpeedMeter);
		txtSpeedUnit = (TextView) view.findViewById(R.id.txtSpeedUnit);
		imgModeSelector = (ImageView) view.findViewById(R.id.img_mode_selector);
		rlRadar = (RelativeLayout) view.findViewById(R.id.llRadar);
		if (isKmUnit) {
			speedUnit = "KM/H";
		} else {
			speedUnit = "MPH";
		}
		txtSpeedUnit.setText(getSpeedUnit());
	}

	/**
	 * Relies on attachViewSources having set imgModeSelector and rlAddEvent.
	 */
	private void setListeners() {
		imgModeSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View iconView) {
				// The modes act on the map, so a tap before the map is ready does nothing.
				if (mMap == null)
					return;

				// Cycles 1, 2, 3 and back to 1; setMapMode then applies the gestures, icon and
				// camera for the new mode.
				if (mapMode == 3) {
					mapMode = 1;

				} else {
					mapMode++;

				}

				setMapMode(mapMode);
			}
		});
		rlAddEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startAddNewEventDialog();
			}
		});

	}

	/**
	 * Inflates the tab indicator layout with no parent and sets its label.
	 */
	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Each resume creates a new map fragment whose callback fetches the extended map and installs
	 * a camera listener. The first camera change turns on the location layer fed by
	 * LocationDetector.getInstance(), hides the built-in buttons, raises the mode button above the
	 * map, draws the events and applies mapMode. Later camera changes only record the zoom.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume() called");
		setTabHost(1);
		startAnimRadar();

		supportMapFragment = new WsdSupportMapFragment(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				mMap = supportMapFragment.getExtendedMap();
				
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						
						if(!resumeCalled){
							mMap.setMyLocationEnabled(true);
							mMap.getUiSettings().setMyLocationButtonEnabled(false);							
							mMap.setLocationSource(LocationDetector.getInstance());
							mMap.getUiSettings().setZoomControlsEnabled(false);
							imgModeSelector.bringToFront();
							updateMap();
							setMapMode(mapMode);						
							resumeCalled = true;
						}
						
						else{						
							// Keeps the user's zoom, so focusCamera and the follow modes reuse it
							// instead of resetting to 15.
							zoom = cameraPosition.zoom;						
						}
					}
				});
				
				return false;
			}
		});
		
		// Added here and removed in onPause, so each resume and pause pair adds and removes one
		// map fragment in ll_map_wrapper.
		FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
		transaction.add(R.id.ll_map_wrapper,	supportMapFragment);	
		transaction.commit();		
		
		// Orientation readings at UI rate go to onSensorChanged until onPause unregisters this
		// listener.
		mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Saves the last position as floats, removes the map fragment and clears resumeCalled so the
	 * next map is set up again. Errors are only logged, and the sensor listener is unregistered
	 * after the try block either way.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(tag, "onPause() called");
		try {
			if (markerLocation != null)
				settings.edit()
						.putFloat("last_lat",
								(float) markerLocation.getLatitude())
						.putFloat("last_lng",
								(float) markerLocation.getLongitude()).commit();

			this.getChildFragmentManager().beginTransaction()
					.remove(supportMapFragment).commit();
			resumeCalled = false;
		} catch (Exception e) {
			Log.d(tag, "onPause() called - error: " + e.getMessage());
		}

		mSensorManager.unregisterListener(this);
	}
	/**
	 * Does the same save and map removal as onPause; resumeCalled is reset here too.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(tag, "onSaveInstanceState() called");
		super.onSaveInstanceState(outState);
		try {
			if (markerLocation != null)
				settings.edit()
						.putFloat("last_lat",
								(float) markerLocation.getLatitude())
						.putFloat("last_lng",
								(float) markerLocation.getLongitude()).commit();

			this.getChildFragmentManager().beginTransaction()
					.remove(supportMapFragment).commit();
			resumeCalled = false;
		} catch (Exception e) {
			Log.d(tag, "onPause() called - error: " + e.getMessage());
		}

	}

	/**
	 * Releases drawables under llMainPage through ConvertHelper, then asks the runtime for a
	 * garbage collection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy() called");
		ConvertHelper.unbindDrawables(view
				.findViewById(R.id.llMainPage));
		Runtime.getRuntime().gc();
	}

	/**
	 * Clearing the reflected field makes getChildFragmentManager create a new child manager the
	 * next time it is used, instead of keeping the one from this attachment. It is skipped when
	 * the field was not found in onCreate.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(tag, "onDetach() called");

		if (sChildFragmentManagerField != null) {
			try {
				sChildFragmentManagerField.set(this, null);
			} catch (Exception e) {
				Log.d(tag, "Error setting mChildFragmentManager field", e);
			}

		}
	}

	/**
	 * Needs a known position; otherwise only a toast is shown. The dialog is built on first use
	 * and reused, with one dialogsListeners on each of the six event rows and on cancel.
	 */
	private void startAddNewEventDialog() {
		if (markerLocation != null) {
			if (dialogAddEvent == null) {

				dialogAddEvent = new Dialog(content,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialogAddEvent.setContentView(R.layout.dialog_add_new_event);

				Window window = dialogAddEvent.getWindow();
				window.setLayout(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				window.setGravity(Gravity.CENTER);
				// this next line makes the dialog transparent:
				window.setBackgroundDrawable(new ColorDrawable(0x7f000000));
				// this line affects only the backgound outside the dialog
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				dialogAddEvent.findViewById(R.id.ll_btn_cancel)
						.setOnClickListener(new dialogsListeners());
				dialogAddEvent.findViewById(R.id.ll_new_traffic_jam)
						.setOnClickListener(new dialogsListeners());
				dialogAddEvent.findViewById(R.id.ll_new_restriction)
						.setOnClickListener(new dialogsListeners());
				dialogAddEvent.findViewById(R.id.ll_new_patrol)
						.setOnClickListener(new dialogsListeners());
				dialogAddEvent.findViewById(R.id.ll_new_radar)
						.setOnClickListener(new dialogsListeners());
				dialogAddEvent.findViewById(R.id.ll_new_accident)
						.setOnClickListener(new dialogsListeners());
				dialogAddEvent.findViewById(R.id.ll_new_stat_radar)
						.setOnClickListener(new dialogsListeners());
			}
			dialogAddEvent.show();
		} else {
			Toast toastNoLocation = Toast.makeText(content, content.getResources().getString(
					R.string.no_location_found), 2000);
			toastNoLocation.show();
		}
	}

	/**
	 * Builds a confirmation dialog labelled with the chosen event type. Confirm sends the current
	 * position and the type code through StreamController when its instance exists, then closes
	 * both dialogs. Nothing happens while the instance is null, so the dialog stays open. Cancel
	 * also closes both.
	 */
	private void startSendEventDialog(final int resStringAlertType, final int type) {
		if (markerLocation != null) {
			dialogSendEvent = new Dialog(content,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialogSendEvent.setContentView(R.layout.dialog_send_new_event);

			Window window = dialogSendEvent.getWindow();

			window.setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.CENTER);

			// this next line makes the dialog transparent:
			window.setBackgroundDrawable(new ColorDrawable(0x7f000000));
			// this line affects only the backgound outside the dialog
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			((TextView) dialogSendEvent.findViewById(R.id.txtAlertType))
					.setText(content.getResources()
							.getString(resStringAlertType));

			dialogSendEvent.findViewById(R.id.llConfirmAlert)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (StreamController.getInstance() != null) {
								StreamController.getInstance().sendNewEvent(
										new LatLng(markerLocation
												.getLatitude(), markerLocation.getLongitude()), type);
								dialogSendEvent.cancel();
								dialogAddEvent.cancel();
							}
						}
					});
			dialogSendEvent.findViewById(R.id.llCcancel)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialogSendEvent.cancel();
							dialogAddEvent.cancel();

						}
					});
			dialogSendEvent.show();
		}
	}

	/**
	 * Maps each row of the add-event dialog to its label and type code: jam 11, restriction 12,
	 * patrol 8, radar 10, accident 9, static radar 5. These are the same codes updateMap turns
	 * into icons.
	 */
	private class dialogsListeners implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_new_traffic_jam:
				startSendEventDialog(R.string.String0011, 11);
				break;
			case R.id.ll_new_restriction:
				startSendEventDialog(R.string.String0015, 12);
				break;
			case R.id.ll_new_patrol:
				startSendEventDialog(R.string.String0012, 8);
				break;
			case R.id.ll_new_radar:
				startSendEventDialog(R.string.String0013, 10);
				break;
			case R.id.ll_new_accident:
				startSendEventDialog(R.string.String0010, 9);
				break;
			case R.id.ll_new_stat_radar:
				startSendEventDialog(R.string.String0014, 5);
				break;
			case R.id.ll_btn_cancel:
				dialogAddEvent.cancel();
				break;
			}

		}
	}

	/**
	 * Copies the map's current zoom into zoom; it does nothing before the map exists.
	 */
	private void rememberZoomLevel() {
		if (mMap != null) {
			zoom = mMap.getCameraPosition().zoom;
			Log.d(tag, "remembered zoom lever:" + zoom);
		}

	}

	private void startAnimRadar() {
		imgRadar.startAnimation(animRadar);
	}

	/**
	 * Mode 1 allows scrolling, mode 2 locks scrolling, and mode 3 locks scrolling and shows the
	 * compass. Each mode sets its button icon and recentres the camera. The caller must make sure
	 * mMap is not null, and any other value changes nothing.
	 */
	private void setMapMode(int mapMode) {
		int resId = -1;
		switch (mapMode) {
		case 1:
			mMap.getUiSettings().setScrollGesturesEnabled(true);
			mMap.getUiSettings().setCompassEnabled(false);
			resId = R.drawable.go_actual_position_2x;
			focusCamera();
			break;
		case 2:
			mMap.getUiSettings().setScrollGesturesEnabled(false);
			mMap.getUiSettings().setCompassEnabled(false);
			resId = R.drawable.btn_position_stav_3_2x;
			focusCamera();
			break;
		case 3:
			mMap.getUiSettings().setScrollGesturesEnabled(false);
			mMap.getUiSettings().setCompassEnabled(true);
			resId = R.drawable.go_actual_position_active_2x;
			focusCamera();
			break;
		}
		if (resId != -1) {
			imgModeSelector.setBackgroundResource(resId);
		}

	}

	/**
	 * Default zoom for focusCamera and the follow modes until a camera change records the user's
	 * zoom.
	 */
	private float zoom = 15f;

	/**
	 * Moves at once to the last position with the stored zoom and north up; it does nothing
	 * without a position.
	 */
	private void focusCamera() {
		if(markerLocation!=null){
			Log.d(tag, "focusedCamera with zoom level:" + zoom);
			CameraPosition pos = new CameraPosition.Builder()
			.target(new LatLng(markerLocation.getLatitude(),
					markerLocation.getLongitude())).zoom(zoom)
					.bearing(0).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
		}		
	}

	/**
	 * Read when the fragment object is constructed, before any lifecycle method runs.
	 */
	private MainActivity content = WsdApp.mainActivity;
	private String tag = "MainPage";
	private View view;

	private float ratio = 1f;

	/**
	 * Dispatches on msg.what, and each case casts msg.obj to the type its sender must supply. The
	 * method always returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
	 
		case OBTAIN_NEW_EVENTS:
			Log.d(tag, "OBTAIN_NEW_EVENTS");
			// Tried again here so the radar can place icons when no fix had existed at creation.
			tryInitMarkerLocation();

			events = (List<EventDataStruct>) msg.obj;
			// rlRadar is null before the first onCreateView; the events are kept and drawn later
			// by the first camera change.
			if (rlRadar != null) {
				updateMap();
			}
			content.setProgressStatus(View.INVISIBLE);
			// arg2 equal to 1 switches to follow mode 2 and centres on the position, but only once
			// the map exists.
			if (msg.arg2 == 1 && mMap != null) {
				mapMode = 2;
				setMapMode(mapMode);
				updateMyLocation();
			}
			break;	
			 
		case UPDATE_LOCATION:
			markerLocation = (Location) msg.obj;
			Log.d(tag, "location speed:" + markerLocation.getSpeed() * 3.6);
			if (isFullVer) {
				// Speed in m/s times 3.6 gives km/h. A limit alerts only strictly between the
				// limit and 20 above it, so with 50 a speed of 55 turns the text red and plays the
				// sound, while 50 or 70 does not. Limit 1 is checked first, and the text stays
				// white when neither limit alerts.
				if (!isSpeed1Limit
						|| markerLocation.getSpeed() * 3.6 <= speed1Value
						|| markerLocation.getSpeed() * 3.6 >= speed1Value + 20) {
					if (!isSpeed2Limit
							|| markerLocation.getSpeed() * 3.6 <= speed2Value
							|| markerLocation.getSpeed() * 3.6 >= speed2Value + 20) {
						txtSpeedMeter.setTextColor(Color.WHITE);
					} else {
						notifySound();
						txtSpeedMeter.setTextColor(Color.RED);
					}
				} else {
					notifySound();
					txtSpeedMeter.setTextColor(Color.RED);
				}
			}
			updateMyLocation();
			break;
			
		case SET_DISTANCE_UNIT:
			// msg.obj must be a Boolean, true for km/h.
			notifyDistanceUnit((Boolean) msg.obj);

			break;
		case UPDATE_SPEED_LIMIT1:
			// The value is stored even when the marker is hidden, so enabling the limit later with
			// message 30 turns the marker to it.
			speed1Value = (Integer) msg.obj;
			if (isFullVer && isSpeed1Limit) {
				rotate(imgLimit1, getBaseSpeed(speed1Value),
						getBaseSpeed(speed1Value));
			}

			break;

		case UPDATE_SPEED_LIMIT2:
			speed2Value = (Integer) msg.obj;
			if (isFullVer && isSpeed2Limit) {
				rotate(imgLimit2, getBaseSpeed(speed2Value),
						getBaseSpeed(speed2Value));
			}

			break;
		case 21:
			// Country used by updateMap's filter; it takes effect on the next redraw.
			localCountry = (String) msg.obj;
			Log.d(tag, "OBTAIN_COUNTRY:" + msg.obj);

			break;

		case 22:

			Log.d(tag, "CHANGED_REGION:" + msg.obj);
			// Redraws at once only when an event list has already arrived.
			isInternational = (Boolean) msg.obj;
			if (events != null) {
				updateMap();
			}
			break;

		case 30:
			// Messages 30 and 31 show or hide a limit marker and turn it to the stored limit.
			// setLimitVisible acts only when isFullVer is true.
			isSpeed1Limit = (Boolean) msg.obj;
			setLimitVisible(imgLimit1, isSpeed1Limit);
			Log.d(tag, "ENABLE_SPEED_LIMIT1" + msg.obj);
			if (isSpeed1Limit) {
				rotate(imgLimit1, getBaseSpeed(speed1Value),
						getBaseSpeed(speed1Value));
			}
			break;
		case 31:
			isSpeed2Limit = (Boolean) msg.obj;
			setLimitVisible(imgLimit2, isSpeed2Limit);
			Log.d(tag, "ENABLE_SPEED_LIMIT2" + msg.obj);
			if (isSpeed2Limit) {
				rotate(imgLimit2, getBaseSpeed(speed2Value),
						getBaseSpeed(speed2Value));
			}
			break;
		case 32:
			Log.d(tag, "SUCCES_SENT_EVENT");
			// Message 32 brings a new event list, redraws it and shows the matching result dialog;
			// 33 to 35 only show their dialogs.
			events = (List<EventDataStruct>) msg.obj;
			updateMap();
			notifyDialog(32);
			break;
		case 33:
			Log.d(tag, "FAILED_SENT_EVENT");
			notifyDialog(33);
			break;
		case 34:
			Log.d(tag, "ALREADY_SENT_EVENT");
			notifyDialog(34);
			break;
		case 35:
			Log.d(tag, "ERROR_SENT_EVENT");
			notifyDialog(35);
			break;
			
		case 50:
			// Leaves the map tab only while this page is the current fragment, and setTabHost adds
			// its own conditions.
			if (content.fragmentMan.getCurrentFragment() instanceof MainPage) {
				if (getCurrentTab() == 0) {
					setTabHost(1);
					Log.d(tag, "getCurrentFragment is EventsPage !");
				}
			}
			break;
			
			
		case CHANGE_BANNER:
			notifyBanner();
			break;		

		}
		return false;
	}

	/**
	 * Updates the flag and adds or removes the banner; the limit markers are not shown or hidden
	 * here.
	 */
	@Override
	public void onUpgradeChanged(boolean isFullVersion) {
		isFullVer = isFullVersion;		
		notifyBanner();
	}
		
	/**
	 * Treats rlFrameLayout's child at index 1 as the banner. When isFullVer is false, any existing
	 * banner is replaced by a new random one; when it is true, the banner is removed. It does
	 * nothing before the view exists.
	 */
	public void notifyBanner(){
		if (rlFrameLayout != null) {
			if (!isFullVer) {
				if (rlFrameLayout.getChildCount() > 1) {
					rlFrameLayout.removeViewAt(1);
				}
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rlFrameLayout.addView(getBanner(), lp);
			} else {
				if (rlFrameLayout.getChildCount() > 1) {
					Log.d(tag, "removing banner");
					rlFrameLayout.removeViewAt(1);
				}
			}
		}
		
	}

	/**
	 * The sound is not restarted while it is still playing, so a stream of fast location updates
	 * gives one alert at a time.
	 */
	private void notifySound() {
		if (!mp.isPlaying()) {
			mp.start();
		}

	}

	/**
	 * Acts only when isFullVer is true. It first removes the first speedometer child that is this
	 * view or has the same tag (1 or 2), then detaches the view from any other parent. After that
	 * it adds the view centred when visible is true.
	 */
	private void setLimitVisible(ImageView limit, boolean visible) {
		if (isFullVer) {
			for (int i = 0; i <= rlSpeedoMeter.getChildCount() - 1; i++) {
				if (rlSpeedoMeter.getChildAt(i).equals(limit)
						|| limit.getTag().equals(
								rlSpeedoMeter.getChildAt(i).getTag())) {
					rlSpeedoMeter.removeViewAt(i);
					Log.d(tag, "removing limiter from rlSpeedoMeter");
					break;
				}
			}
			// The limiter may still be in the speedometer of a view made before this one.
			if (limit.getParent() != null)
				((ViewGroup) limit.getParent()).removeView(limit);
			if (visible) {
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				rlSpeedoMeter.addView(limit, lp);
				Log.d(tag, "creating new limit");
			} else {
				rlSpeedoMeter.removeView(limit);
				Log.d(tag, "removing existing limit");
			}
		}
	}

	/**
	 * Linear search by equals over the direct children only.
	 */
	private boolean hasAlreadyChild(ViewGroup parent, ImageView image) {
		boolean result = false;

		for (int i = 0; i <= parent.getChildCount() - 1; i++) {
			if (parent.getChildAt(i).equals(image)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Picks the title and body strings for statuses 32 to 35 and shows a cancelable dialog whose
	 * callback ignores the result.
	 */
	private void notifyDialog(int status) {
		int headRes = 0;
		int bodyRes = 0;
		switch (status) {
		case 32:
			headRes = R.string.String0068;
			bodyRes = R.string.String0066;
			break;
		case 33:
			headRes = R.string.String0069;
			bodyRes = R.string.String0065;
			break;
		case 34:
			headRes = R.string.String0069;
			bodyRes = R.string.String0064;
			break;
		case 35:
			headRes = R.string.String0067;
			bodyRes = R.string.String0019;
			break;
		}
		BaseDialog dialogFailure=new BaseDialog(new Handler.Callback() {			
			@Override
			public boolean handleMessage(Message msg) {			
				return false;
			}
		},
				headRes,bodyRes,
				null, 0,true);
		dialogFailure.setCancelable(true);
		dialogFailure.show(content. getSupportFragmentManager(), tag);
	}

	/**
	 * The needle is redrawn for the current speed, but its angle does not change with the unit
	 * because getBaseSpeed always takes km/h.
	 */
	public void notifyDistanceUnit(boolean isKmUnit) {
		this.isKmUnit = isKmUnit;
		if (markerLocation != null) {
			txtSpeedMeter.setText("" + getModifiedSpeed());
			rotate(imgRotor, lastAngle + relAngDyn, getBaseSpeed(
					markerLocation.getSpeed() * 3.6) + relAngDyn);
		}		
		txtSpeedUnit.setText(getSpeedUnit());
	}

	/**
	 * Cuts the speed in km/h down to a multiple of 3 and gives 1 degree per km/h, so 100 km/h
	 * becomes 33 * 3 = 99 degrees.
	 */
	public int getBaseSpeed(final double the_speed) {
		final int ANGLE_MULTIPLIER = 3;

		return ((int) (the_speed / 3)) * ANGLE_MULTIPLIER;
	}

	private String getSpeedUnit() {
		return isKmUnit ? "km/h" : "mph";
	}

	/**
	 * Clears the map markers, the radar icons and the two parallel lists, then draws each event
	 * that passes the country filter and has a known type. Every such event gets a map marker once
	 * the map exists. Events within 20 distance units also get a radar icon, but only while a
	 * position is known.
	 */
	private void updateMap() {
		if (mMap != null) {
			mMap.clear();
			if (mMap.getMarkers().size() > 1) {
				mMap.getMarkers().clear();
			}
		}
		rlRadar.removeAllViews();

		listAngleEvents.clear();
		listDistanceEvents.clear();
		if (events!=null&&events.size() > 0) {
			for (EventDataStruct event : events) {				
				Log.d(tag, "isInternational:" + isInternational
						+ ", localCountry:" + localCountry
						+ ", event.getCountry():" + event.getCountry()
						+ ", type:" + event.getType());
				// Events are shown when international warnings are on, when no local country is
				// known, or when the event's country equals it; an event with no country passes
				// only in the first two cases.
				if (isInternational
						|| localCountry == null
						|| (event.getCountry() != null && localCountry
								.equals(event.getCountry()))) {
					int resIcon=-1;
					switch (event.getType()) {
					case 5:// STATIC_RADAR(5)
						resIcon = R.drawable.pin_radar_static_2x;
						break;
					case 8:// PATROL(8)
						resIcon = R.drawable.pin_picket_2x;
						break;
					case 9:// ACCIDENT(9)
						resIcon = R.drawable.pin_accident_2x;
						break;
					case 10:// DYNAMIC_RADAR(10)
						resIcon = R.drawable.pin_radar_2x;
						break;
					case 11:// JAM(11)
						resIcon = R.drawable.pin_constipation_2x;
						break;
					case 12:// RESTRICTION(12)
						resIcon = R.drawable.pin_obmedzenie_2x;
						break;
					}
					// Unknown type codes leave resIcon at -1, and such events are skipped on both
					// the map and the radar.
					if(resIcon!=-1){
						if(mMap!=null){
							mMap.addMarker(new MarkerOptions()
							.position(event.getLocation())
							.icon(BitmapDescriptorFactory
									.fromResource(resIcon)));
						}
						
						if(markerLocation!=null){
							if (event.getDistance() <= 20.0f) {
								Float angleEvent = getAngleFromTwoPoints(
										(float) event.getLocation().latitude,
										(float) event.getLocation().longitude,
										markerLocation.getLatitude(),
										markerLocation.getLongitude());
								Double angle_in_radians = getAngleInRadians(angleEvent);
								// Measuring with zero, an unspecified spec, gives the image's
								// natural size even before layout has run.
								imgBgRadar.measure(0, 0);
								width = imgBgRadar.getMeasuredWidth();
								// width / 2 is integer division done before the float conversion,
								// so 401 gives 200.
								float widthPx = width / 2;

								// Scales distance to radius, where 20 units reach the edge. With a
								// 400 px wide radar, a distance of 5 gives 5 * 200 / 20 = 50 px.
								float eventDistancePx = (event
										.getDistance() * widthPx) / 20.0f;

								listAngleEvents.add(angle_in_radians);
								listDistanceEvents.add(eventDistancePx);

								putIconOnPlace(resIcon, angle_in_radians,
										eventDistancePx, event);
							}
						}										
					}					
				}
			}
		}
	}

	private Double getAngleInRadians(final Float angle) {
		// Turns the bearing into screen radians with a quarter-turn offset, so 0 degrees
		// becomes -90 degrees, about -1.571 rad. 0.017453292519943295 is pi/180.
		return (-angle - 90.0f) * 0.017453292519943295;
	}

	private void updateIconsAngle(Double relativeAngle) {

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		for (int i = 0; i <= rlRadar.getChildCount() - 1; i++) {
			ImageView iv = (ImageView) rlRadar.getChildAt(i);
			iv.measure(0, 0);
			int ivWidth = (int) (iv.getMeasuredWidth() / density);
			int ivHeight = (int) (iv.getMeasuredHeight() / density);

			int Xcord = getXCoordinate(widthpx, listDistanceEvents.get(i),

			listAngleEvents.get(i))
					- ivWidth;
			int Ycord = getYCoordinate(widthpx, listDistanceEvents.get(i),
					listAngleEvents.get(i))
					- ivHeight;

			lp.setMargins(Xcord, Ycord, 0, 0);

			rlRadar.removeViewAt(i);
			rlRadar.addView(iv, lp);
		}
	}

	/**
	 * Places one event icon on the radar by left and top padding inside a wrap-content view, with
	 * the icon's density-scaled size subtracted. The polar point is taken from the radar's half
	 * width, the radius and the angle.
	 */
	private void putIconOnPlace(int iconIdRes, Double angle_in_radians,
			float distance, EventDataStruct eventStruct) {
		imgBgRadar.measure(0, 0);
		width = imgBgRadar.getMeasuredWidth();
		float widthPx = width / 2;

		ImageView iv = new ImageView(content);
		iv.setImageResource(iconIdRes);
		// The event is kept on the view so refreshIconPosition can recompute its place on each
		// sensor reading.
		iv.setTag(eventStruct);
		iv.measure(0, 0);
		int ivWidth = (int) (iv.getMeasuredWidth() / density);
		int ivHeight = (int) (iv.getMeasuredHeight() / density);

		int Xcord = getXCoordinate(widthPx, distance, angle_in_radians)
				- ivWidth;
		int Ycord = getYCoordinate(widthPx, distance, angle_in_radians)
				- ivHeight;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		rlRadar.addView(iv, lp);

		iv.setPadding(Xcord, Ycord, 0, 0);
		Log.d(tag, "putIconOnPlace() iconIdRes:" + iconIdRes
				+ ", angle_in_radians:" + angle_in_radians + ", distance:"
				+ distance);
	}

	/**
	 * Recomputes each radar icon from its tagged event, adding currentDegree to the bearing and
	 * folding the sum into 0 to 360 before the polar conversion. It uses the last measured radar
	 * width and a fixed 60 by 80 icon size, and it relies on markerLocation being set whenever
	 * icons exist, which holds because icons are only added when it is.
	 */
	private void refreshIconPosition() {
		for (int i = 0; i <= rlRadar.getChildCount() - 1; i++) {
			ImageView iv = (ImageView) rlRadar.getChildAt(i);
			int ivWidth = (int) (60 / density);
			int ivHeight = (int) (80 / density);

			width = imgBgRadar.getMeasuredWidth();
			float widthPx = width / 2;

			EventDataStruct struct = (EventDataStruct) rlRadar.getChildAt(i)
					.getTag();
			float eventDistancePx = (struct.getDistance() * widthPx) / 20.0f;

			Float angleEvent = getAngleFromTwoPoints(
					(float) struct.getLocation().latitude,
					(float) struct.getLocation().longitude,
					markerLocation.getLatitude(),
					markerLocation.getLongitude());

			// Bearing 30 with currentDegree -90 gives (30 + 360 - 90) % 360 = 300 degrees before
			// the conversion to radians.
			int Xcord = getXCoordinate(
					widthPx,
					eventDistancePx,
					getAngleInRadians((angleEvent + 360.0f + currentDegree) % 360.0f))
					- ivWidth;
			int Ycord = getYCoordinate(
					widthPx,
					eventDistancePx,
					getAngleInRadians((angleEvent + 360.0f + currentDegree) % 360.0f))
					- ivHeight;

			iv.setPadding(Xcord, Ycord, 0, 0);
		}
	}

	// angle from the bearing formula between point 1 and point 2, in degrees from 0 to 360
	private Float getAngleFromTwoPoints(double lat1, double lng1,
			double lat2, double lng2) {
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		double brng = Math.toDegrees((Math.atan2(y, x)));
		// Folds atan2's -180..180 range into 0..360: a bearing of -90 gives 270.
		return ((float) ((brng + 360) % 360));
	}

	/**
	 * Spans every event's location. events must not be null, and with an empty list build() has no
	 * points and throws.
	 */
	public LatLngBounds getBounds() {
		LatLngBounds.Builder bounds_builder = LatLngBounds.builder();
		for (EventDataStruct event : events) {
			bounds_builder.include(event.getLocation());
		}
		return bounds_builder.build();
	}

	/**
	 * Needs both the map and a position, so the speedometer stays unchanged until the map exists.
	 * In modes 2 and 3 it also recentres on the position with the stored zoom.
	 */
	private void updateMyLocation() {
		if (mMap != null && markerLocation != null) {

			txtSpeedMeter.setText("" + getModifiedSpeed());
			// Rotates the rotor from the previous speed angle to the new one. Both ends carry the
			// relAngDyn offset, while lastAngle is stored without it.
			rotate(imgRotor, lastAngle + relAngDyn, getBaseSpeed(
					markerLocation.getSpeed() * 3.6) + relAngDyn);
			lastAngle = getBaseSpeed(markerLocation.getSpeed() * 3.6);

			if (mapMode == 2 || mapMode == 3) {
				mMap.moveCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(markerLocation
								.getLatitude(), markerLocation.getLongitude()),
								zoom));
			}
			
		}
	}

	/**
	 * Converts m/s to km/h and, for miles, multiplies by 0.62137, dropping the fraction: 20 m/s
	 * gives 72 km/h or 44 mph. It also stores the factor in ratio.
	 */
	private int getModifiedSpeed() {

		ratio = 1f;
		if (!isKmUnit) {
			ratio = 0.62137f;
		}
		return (int) ((markerLocation.getSpeed() * 3.6) * ratio);
	}

	/**
	 * With zero duration and fill-after, the view jumps to toDegrees about its own centre and
	 * stays there until another animation replaces it.
	 */
	private void rotate(final ImageView imgSrc, final float fromDegrees,
			final float toDegrees) {
		RotateAnimation rotateAnim = new RotateAnimation(fromDegrees, toDegrees,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setDuration(0);
		rotateAnim.setFillAfter(true);
		imgSrc.startAnimation(rotateAnim);
	}

	/**
	 * Polar to screen coordinates around (x0, x0). Y is subtracted because screen y grows
	 * downward, so bearing 0, which becomes -90 degrees, puts the point r pixels below the centre,
	 * and bearing 90 puts it r pixels left of it.
	 */
	private int getXCoordinate(float x0, float r, Double angle) {
		return (int) (x0 + r * Math.cos(angle));
	}

	private int getYCoordinate(float y0, float r, Double angle) {
		return (int) (y0 - r * Math.sin(angle));
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Takes values[0], the orientation sensor's azimuth in degrees, rounded. In mode 3 the map
	 * bearing becomes 360 minus it, so an azimuth of 90 gives 270. The negated azimuth is then
	 * stored and the radar icons are repositioned.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSensorChanged(SensorEvent event) {
		float degree = Math.round(event.values[0]);

		RotateAnimation ra = new RotateAnimation(currentDegree + 360,
				-degree + 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
 
		ra.setDuration(210);
		ra.setFillAfter(true);

		if (mapMode == 3) {
			updateCamera(-degree + 360);
		}

		currentDegree = -degree;
		refreshIconPosition();
	}

	/**
	 * Keeps the target, zoom and tilt of the current camera and changes only the bearing, without
	 * animation; mMap must not be null.
	 */
	private void updateCamera(float bearing) {
		CameraPosition oldPos = mMap.getCameraPosition();

		CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing)
				.build();

		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
	}
}
