/*
 * A settings screen fragment that mirrors stored user preferences in switches, seek bars and two
 * two-option selectors, and writes every user change back at once. onCreate opens the
 * "wsd_user_settings" preferences, onCreateView inflates and fills the widgets, and onResume
 * applies the full or limited mode. Values are cached in fields, so a re-created view is refilled
 * from those fields instead of preferences. Each change is committed and, for most controls,
 * passed as a Message either to the callback given to setCallback or to the StreamController
 * singleton. In the limited version a purchase panel sits on top and all controls are disabled
 * until onUpgradeChanged reports an upgrade.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.ankri.views.Switch;

/**
 * Implements the upgrade notification through onUpgradeChanged at the end of the class.
 */
public class SettingsPage extends SherlockFragment implements AppPremiumUpgrading{

	/**
	 * Message what value sent to the callback after a unit selector click, with the new isKmUnit
	 * as a Boolean obj.
	 */
	private final int SET_DISTANCE_UNIT = 13;

	/**
	 * Message what values sent to the callback when a speed seek bar is released, with the stored
	 * speed (progress + 30) as obj.
	 */
	private final int UPDATE_SPEED_LIMIT1 = 14;
	private final int UPDATE_SPEED_LIMIT2 = 15;

	private String tag = "SettingsPage";
	private View view;
	/**
	 * Taken from a static when the fragment is constructed, and used for resources, preferences,
	 * inflation and navigation.
	 */
	private MainActivity content = WsdApp.mainActivity;

	// views
	private TextView txtSeek1Value;
	private TextView txtSeek2Value;
	private TextView txtSeek3Value;
	private TextView txtSeek4Value;
	private TextView txtSeek5Value;
	private TextView txtSeek6Value;
	private TextView txtSeekVolume;
	private TextView txtSeekSpeed1;
	private TextView txtSeekSpeed2;

	private SeekBar seekBar1;
	private SeekBar seekBar2;
	private SeekBar seekBar3;
	private SeekBar seekBar4;
	private SeekBar seekBar5;
	private SeekBar seekBar6;
	private SeekBar seekBarVolume;
	private SeekBar seekBarSpeed1;
	private SeekBar seekBarSpeed2;

	private Switch swPatrolWarn;
	private Switch swRadarWarn;
	private Switch swStatRadarWarn;
	private Switch swTrafficJamWarn;
	private Switch swAccidentWarn;
	private Switch swRestrictWarn;

	private Switch swVolumeControl;
	private Switch swSpeedLimit1;
	private Switch swSpeedLimit2;

	private LinearLayout llSettings;
	private LinearLayout llMainContainer;
	private LinearLayout llLeftUnit;
	private LinearLayout llRightUnit;
	private LinearLayout llLeftWarnings;
	private LinearLayout llRightWarnings;

	// handler
	private Handler.Callback cb;

	// settings
	private SharedPreferences settings;

	/**
	 * -1 means preferences have not been loaded into these fields yet; onCreateView tests
	 * radiusType1Value to choose between reading preferences and replaying the cached fields.
	 */
	private int radiusType1Value = -1;
	private int radiusType2Value = -1;
	private int radiusType3Value = -1;
	private int radiusType4Value = -1;
	private int radiusType5Value = -1;
	private int radiusType6Value = -1;
	private int volumeValue = -1;
	private int speed1Value = -1;
	private int speed2Value = -1;

	/**
	 * These defaults are only what the fields hold before the first load;
	 * setViewSourcesByUserSettings replaces them with stored values or its own defaults.
	 */
	private boolean patrolWarn = true;
	private boolean radarWarn = true;
	private boolean statRadarWarn = true;
	private boolean trafficJamWarn = true;
	private boolean accidentWarn = true;
	private boolean restrictWarn = true;

	private boolean volumeEnable = true;
	private boolean speedLimit1Enable = false;
	private boolean speedLimit2Enable = false;

	/**
	 * isKmUnit picks the unit labels, and isInternationalWarn picks which warnings selector option
	 * is shown selected.
	 */
	private boolean isKmUnit = true;
	private boolean isInternationalWarn = true;
	/**
	 * Read from preferences in onCreate and updated by onUpgradeChanged.
	 */
	private boolean isFullVer;

	// km to miles factor when the mile unit is selected
	private float ratio = 1.0F;

	/**
	 * Label texts for the two warnings selector options, read in onCreate before attachViewSources
	 * needs them.
	 */
	private String stringInternational;
	private String stringLocal;

	/**
	 * Must run before onCreateView: attachViewSources uses the two label strings, and the view
	 * setup reads the preferences opened here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate() called");

		this.stringInternational = this.content.getResources().getString(R.string.String0056);
		this.stringLocal = this.content.getResources().getString(R.string.String0057);

		this.settings = this.content.getSharedPreferences("wsd_user_settings", Context.MODE_PRIVATE);
		// With no stored flag the screen starts in the limited mode.
		this.isFullVer = this.settings.getBoolean("is_full_ver", false);
	}

	/**
	 * Each call inflates a fresh view, and the cached fields let a later call restore what the
	 * user set earlier without going back to preferences.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// An earlier view that is still attached is removed from its parent before the field is
		// pointed at a new one.
		if(view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null) {
				parent.removeView(view);
				Log.d(tag, "parent removed");
			}
		}

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.settings_page, container, false);

		this.attachViewSources();

		// First pass (field still -1): load everything from preferences. Later passes copy the
		// cached fields into the new widgets, in the same order setViewSourcesByUserSettings uses.
		if(this.radiusType1Value == -1) {
			this.setViewSourcesByUserSettings();
		}else {
			this.setSwitchStatus();
			this.setSeekBarsValues();
			this.setAdvSwitchStatus();
		}

		// Listeners are attached only after the widgets are filled, so the setChecked calls above
		// do not commit preferences or send callback messages.
		this.setListeners();

		return view;
	}

	/**
	 * Looks up every widget in the current view, so it has to run after each inflate; the old
	 * references point at the discarded view.
	 */
	private void attachViewSources() {
		this.llSettings = (LinearLayout) this.view.findViewById(R.id.llSettings);

		this.llLeftUnit = (LinearLayout) this.view.findViewById(R.id.ll_left_unit);
		this.llRightUnit = (LinearLayout) this.view.findViewById(R.id.ll_right_unit);
		// A label is added only when the container does not already hold exactly one child.
		// setAdvSwitchStatus and the click handler read the label as child 0.
		if(this.llLeftUnit.getChildCount() != 1)
			this.llLeftUnit.addView(this.createTabView(this.content, "KM/H"));
		if(this.llRightUnit.getChildCount() != 1)
			this.llRightUnit.addView(this.createTabView(this.content, "MPH"));

		this.llLeftWarnings = (LinearLayout) this.view.findViewById(R.id.ll_left_warnings);
		this.llRightWarnings = (LinearLayout) this.view.findViewById(R.id.ll_right_warnings);
		if(this.llLeftWarnings.getChildCount() != 1)
			this.llLeftWarnings.addView(this.createTabView(this.content, this.stringInternational));
		if(this.llRightWarnings.getChildCount() != 1)
			this.llRightWarnings.addView(this.createTabView(this.content, this.stringLocal));

		// The switch ids are used again as the switch cases in OnSwitchChangeStateListener.
		this.swPatrolWarn = (Switch) this.view.findViewById(R.id.switch_patrol_warning);
		this.swRadarWarn = (Switch) this.view.findViewById(R.id.switch_radar_control_warning);
		this.swStatRadarWarn = (Switch) this.view.findViewById(R.id.switch_starionary_radar_warn);
		this.swTrafficJamWarn = (Switch) this.view.findViewById(R.id.switch_constipation);
		this.swAccidentWarn = (Switch) this.view.findViewById(R.id.switch_accident);
		this.swRestrictWarn = (Switch) this.view.findViewById(R.id.switch_restriction);
		this.swVolumeControl = (Switch) this.view.findViewById(R.id.switch_volume);
		this.swSpeedLimit1 = (Switch) this.view.findViewById(R.id.switch_limit1);
		this.swSpeedLimit2 = (Switch) this.view.findViewById(R.id.switch_limit2);

		// Each seek bar id is handled by both methods of OnSeekChangeListener.
		this.seekBar1 = (SeekBar) this.view.findViewById(R.id.seek_radius1);
		this.seekBar2 = (SeekBar) this.view.findViewById(R.id.seek_radius2);
		this.seekBar3 = (SeekBar) this.view.findViewById(R.id.seek_radius3);
		this.seekBar4 = (SeekBar) this.view.findViewById(R.id.seek_radius4);
		this.seekBar5 = (SeekBar) this.view.findViewById(R.id.seek_radius5);
		this.seekBar6 = (SeekBar) this.view.findViewById(R.id.seek_radius6);
		this.seekBarVolume = (SeekBar) this.view.findViewById(R.id.seek_sound);
		this.seekBarSpeed1 = (SeekBar) this.view.findViewById(R.id.seek_limit1);
		this.seekBarSpeed2 = (SeekBar) this.view.findViewById(R.id.seek_limit2);

		this.txtSeek1Value = (TextView) this.view.findViewById(R.id.txt_radius1_value);
		this.txtSeek2Value = (TextView) this.view.findViewById(R.id.txt_radius2_value);
		this.txtSeek3Value = (TextView) this.view.findViewById(R.id.txt_radius3_value);
		this.txtSeek4Value = (TextView) this.view.findViewById(R.id.txt_radius4_value);
		this.txtSeek5Value = (TextView) this.view.findViewById(R.id.txt_radius5_value);
		this.txtSeek6Value = (TextView) this.view.findViewById(R.id.txt_radius6_value);
		this.txtSeekVolume = (TextView) this.view.findViewById(R.id.txt_volume_value);
		this.txtSeekSpeed1 = (TextView) this.view.findViewById(R.id.txt_limit1_value);
		this.txtSeekSpeed2 = (TextView) this.view.findViewById(R.id.txt_limit2_value);
	}

	/**
	 * Builds one selector label; because it is inflated with no parent it gets no layout params
	 * from the container. The caller later toggles the selected state on the returned root view.
	 */
	private View createTabView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Rereads the unit and warnings flags every time the page is shown, then applies the full or
	 * limited mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume() called");

		this.isKmUnit = this.settings.getBoolean("is_km_unit", true);
		// 0.62137 is the km-to-mile factor; a stored radius of 20 is shown as (int)(20 * 0.62137)
		// = 12 mi.
		if(!this.isKmUnit)
			this.ratio = 0.62137F;
		this.isInternationalWarn = this.settings.getBoolean("is_international_warn", true);

		this.setSettingsMode();
	}

	/**
	 * Adds or removes the purchase panel at the top of the main container and enables or disables
	 * every control under llSettings to match isFullVer.
	 */
	private void setSettingsMode() {
		if(!this.isFullVer) {
			Log.d(tag, "is no full version !");
			this.llMainContainer = (LinearLayout) this.view.findViewById(R.id.llMainContainer);
			View itsAllInside = this.content.getLayoutInflater().inflate(R.layout.its_all_inside, null);
			itsAllInside.setTag("itsAllInside");

			TextView txtPrice = (TextView) itsAllInside.findViewById(R.id.txtPrice);
			// The price text comes from a static on MainActivity.
			txtPrice.setText(MainActivity.price);

			ImageView imgSpec = (ImageView) itsAllInside.findViewById(R.id.imgSpec);
			Animation animSpec = AnimationUtils.loadAnimation(this.content, R.anim.translate1); 
			imgSpec.setAnimation(animSpec);

			RelativeLayout rlButtonBuy = (RelativeLayout) itsAllInside.findViewById(R.id.rlButtonBuy);
			rlButtonBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the purchase flow through the activity's navigation helper.
					SettingsPage.this.content.navigate().toPurchaseAppActivityForResult();				
				}
			});

			RelativeLayout rlGoToMore = (RelativeLayout) itsAllInside.findViewById(R.id.rlGoToMore);
			rlGoToMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(tag, "go to MorePage");
					// Switches from this page to the more page through the activity's fragment
					// manager.
					SettingsPage.this.content.fragmentMan.goToFragment(SettingsPage.this.content.settingsPage, SettingsPage.this.content.morePage);				
				}
			});

			// The panel is inserted only while the container holds its 5 base children, so
			// repeated onResume calls never stack a second panel at index 0.
			if(this.llMainContainer != null && this.llMainContainer.getChildCount() == 5)
				this.llMainContainer.addView(itsAllInside, 0);
			// Disables every descendant of llSettings, switches and seek bars included, so none of
			// the listeners can fire.
			this.disableEnableControls(false, this.llSettings);

		}else {
			// Removes index 0 only when the count shows the panel is present (6 children).
			// llMainContainer is looked up only in the limited branch, so removal needs that
			// branch to have run on this instance first.
			if(this.llMainContainer != null && this.llMainContainer.getChildCount() == 6)
				this.llMainContainer.removeViewAt(0);
			this.disableEnableControls(true, this.llSettings);
		}
	}

	/**
	 * Walks the tree depth first and sets the enabled state of every descendant of vg. ImageViews
	 * are also dimmed to alpha 70 or restored to 255.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg){
		for (int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);
			child.setEnabled(enable);
			if(child instanceof ImageView) {
				if(!enable)
					((ImageView) child).getDrawable().mutate().setAlpha(70);
				else
					((ImageView) child).getDrawable().mutate().setAlpha(255);
			}
			// Recursion reaches views nested at any depth inside vg.
			if (child instanceof ViewGroup){
				disableEnableControls(enable, (ViewGroup) child);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(tag, "onPause() called");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(tag, "onSaveInstanceState() called");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Passes the page root to ConvertHelper.unbindDrawables and then asks the runtime for a
	 * garbage collection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy() called");

		ConvertHelper.unbindDrawables(this.view.findViewById(R.id.llSettingsPage));
		Runtime.getRuntime().gc();
	}

	/**
	 * cb is called with no null check by selector clicks, speed seek bar releases and speed-limit
	 * switch changes, so it has to be set before the user can trigger any of them.
	 */
	public void setCallback(Handler.Callback cb) {
		this.cb = cb;
	}

	/**
	 * Loads all stored values into the fields, then pushes them to the widgets: switches first,
	 * then seek bars and labels, then selectors. With nothing stored, radii are 20, volume 50,
	 * speed1 50 and speed2 130.
	 */
	private void setViewSourcesByUserSettings() {
		this.isKmUnit = this.settings.getBoolean("is_km_unit", true);
		this.isInternationalWarn = this.settings.getBoolean("is_international_warn", true);

		this.patrolWarn = this.settings.getBoolean("patrol_warn", true);
		this.radarWarn = this.settings.getBoolean("radarWarn", true);
		this.statRadarWarn = this.settings.getBoolean("statRadarWarn", true);
		this.trafficJamWarn = this.settings.getBoolean("trafficJamWarn", true);
		this.accidentWarn = this.settings.getBoolean("accidentWarn", true);
		this.restrictWarn = this.settings.getBoolean("restrictWarn", true);

		this.volumeEnable = this.settings.getBoolean("volume_enable", true);
		this.speedLimit1Enable = this.settings.getBoolean("speed_limit1_enable", true);
		this.speedLimit2Enable = this.settings.getBoolean("speed_limit2_enable", true);

		this.setSwitchStatus();

		this.radiusType1Value = this.settings.getInt("radius_type_1", 20);
		this.radiusType2Value = this.settings.getInt("radius_type_2", 20);
		this.radiusType3Value = this.settings.getInt("radius_type_3", 20);
		this.radiusType4Value = this.settings.getInt("radius_type_4", 20);
		this.radiusType5Value = this.settings.getInt("radius_type_5", 20);
		this.radiusType6Value = this.settings.getInt("radius_type_6", 20);

		this.volumeValue = this.settings.getInt("volume_value", 50);
		this.speed1Value = this.settings.getInt("speed1_value", 50);
		this.speed2Value = this.settings.getInt("speed2_value", 130);

		this.setSeekBarsValues();

		this.setAdvSwitchStatus();
	}

	/**
	 * Each switch is paired with one seek bar and one value label; an unchecked switch disables
	 * its bar and greys its label.
	 */
	private void setSwitchStatus() {
		this.swPatrolWarn.setChecked(this.patrolWarn);
		this.setSeekBarsEnabled(this.patrolWarn, this.seekBar1, this.txtSeek1Value);
		this.swRadarWarn.setChecked(this.radarWarn);
		this.setSeekBarsEnabled(this.radarWarn, this.seekBar2, this.txtSeek2Value);
		this.swStatRadarWarn.setChecked(this.statRadarWarn);
		this.setSeekBarsEnabled(this.statRadarWarn, this.seekBar3, this.txtSeek3Value);
		this.swTrafficJamWarn.setChecked(this.trafficJamWarn);
		this.setSeekBarsEnabled(this.trafficJamWarn, this.seekBar4, this.txtSeek4Value);
		this.swAccidentWarn.setChecked(this.accidentWarn);
		this.setSeekBarsEnabled(this.accidentWarn, this.seekBar5, this.txtSeek5Value);
		this.swRestrictWarn.setChecked(this.restrictWarn);
		this.setSeekBarsEnabled(this.restrictWarn, this.seekBar6, this.txtSeek6Value);

		this.swVolumeControl.setChecked(this.volumeEnable);
		this.setSeekBarsEnabled(this.volumeEnable, this.seekBarVolume, this.txtSeekVolume);
		this.swSpeedLimit1.setChecked(this.speedLimit1Enable);
		this.setSeekBarsEnabled(this.speedLimit1Enable, this.seekBarSpeed1, this.txtSeekSpeed1);
		this.swSpeedLimit2.setChecked(this.speedLimit2Enable);
		this.setSeekBarsEnabled(this.speedLimit2Enable, this.seekBarSpeed2, this.txtSeekSpeed2);
	}

	/**
	 * Child 0 of each selector container is the label from createTabView. In each pair exactly one
	 * label is selected.
	 */
	private void setAdvSwitchStatus() {
		if(this.isKmUnit) {
			this.llLeftUnit.getChildAt(0).setSelected(true);
			this.llRightUnit.getChildAt(0).setSelected(false);
		}else {
			this.llRightUnit.getChildAt(0).setSelected(true);
			this.llLeftUnit.getChildAt(0).setSelected(false);			
		}

		if(this.isInternationalWarn) {
			this.llLeftWarnings.getChildAt(0).setSelected(true);
			this.llRightWarnings.getChildAt(0).setSelected(false);
		}else {
			this.llRightWarnings.getChildAt(0).setSelected(true);
			this.llLeftWarnings.getChildAt(0).setSelected(false);			
		}
	}

	/**
	 * Bars get the stored values less the offsets that onStopTrackingTouch adds (radius 1, speeds
	 * 30) as progress. The labels are rebuilt from the same fields.
	 */
	private void setSeekBarsValues() {
		Log.d(tag, "setSeekBarsValues():" + this.radiusType1Value);

		// Radius values start at 1, so a stored 20 becomes progress 19.
		this.seekBar1.setProgress(this.radiusType1Value - 1);
		this.seekBar2.setProgress(this.radiusType2Value - 1);
		this.seekBar3.setProgress(this.radiusType3Value - 1);
		this.seekBar4.setProgress(this.radiusType4Value - 1);
		this.seekBar5.setProgress(this.radiusType5Value - 1);
		this.seekBar6.setProgress(this.radiusType6Value - 1);

		// Volume is stored unchanged as progress. Speeds are offset by 30, so speed1 50 becomes
		// progress 20 and speed2 130 becomes progress 100.
		this.seekBarVolume.setProgress(this.volumeValue);
		this.seekBarSpeed1.setProgress(this.speed1Value - 30);
		this.seekBarSpeed2.setProgress(this.speed2Value - 30);

		// The volume label is set apart from setUnitTexts because it has a percent sign rather
		// than a distance or speed unit.
		this.setUnitTexts();

		this.txtSeekVolume.setText(this.volumeValue + " %");
	}

	/**
	 * Changes only the bar and the label color; the switch itself stays usable so the user can
	 * turn the option back on.
	 */
	private void setSeekBarsEnabled(boolean switchStatus, SeekBar seek, TextView txtValue) {
		if(!switchStatus) {
			seek.setEnabled(false);
			txtValue.setTextColor(this.content.getResources().getColor(android.R.color.darker_gray));
		}else {
			seek.setEnabled(true);
			txtValue.setTextColor(this.content.getResources().getColor(android.R.color.black));
		}
	}

	/**
	 * Stored radii and speeds are in km and km/h, and miles are shown by scaling with ratio and
	 * truncating to int. Example: speed 130 in miles gives (int)(130 * 0.62137) = (int)80.78 = 80
	 * mph.
	 */
	private void setUnitTexts() {
		float modifiedRatio;
		// The km branch uses a factor of 1.0 without reading ratio.
		if(this.isKmUnit) {
			modifiedRatio = 1.0F;
		}else {
			modifiedRatio = this.ratio;
		}
		this.txtSeek1Value.setText(((int)(radiusType1Value * modifiedRatio)) + " " + this.getDistanceUnit());
		this.txtSeek2Value.setText(((int)(radiusType2Value * modifiedRatio)) + " " + this.getDistanceUnit());
		this.txtSeek3Value.setText(((int)(radiusType3Value * modifiedRatio)) + " " + this.getDistanceUnit());
		this.txtSeek4Value.setText(((int)(radiusType4Value * modifiedRatio)) + " " + this.getDistanceUnit());
		this.txtSeek5Value.setText(((int)(radiusType5Value * modifiedRatio)) + " " + this.getDistanceUnit());
		this.txtSeek6Value.setText(((int)(radiusType6Value * modifiedRatio)) + " " + this.getDistanceUnit());

		this.txtSeekSpeed1.setText(((int)(speed1Value * modifiedRatio)) + " " + this.getSpeedUnit());
		this.txtSeekSpeed2.setText(((int)(speed2Value * modifiedRatio)) + " " + this.getSpeedUnit());
	}

	/**
	 * Returns "km" or "mi." from isKmUnit.
	 */
	private String getDistanceUnit() {
		String distanceUnits = "km";
		if(!this.isKmUnit) distanceUnits = "mi.";
		return distanceUnits;
	}

	/**
	 * Returns "km/h" or "mph" from isKmUnit.
	 */
	private String getSpeedUnit() {
		String speedUnit = "km/h";
		if(!this.isKmUnit) {
			speedUnit = "mph";
		}
		return speedUnit;
	}

	/**
	 * Each widget gets its own listener instance. The listeners keep no state of their own and
	 * pick a branch by the source view id.
	 */
	private void setListeners() {
		this.swPatrolWarn.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swRadarWarn.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swStatRadarWarn.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swTrafficJamWarn.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swAccidentWarn.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swRestrictWarn.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());

		this.swVolumeControl.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swSpeedLimit1.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());
		this.swSpeedLimit2.setOnCheckedChangeListener(
				new OnSwitchChangeStateListener());

		this.seekBar1.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBar2.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBar3.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBar4.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBar5.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBar6.setOnSeekBarChangeListener(new OnSeekChangeListener());

		this.seekBarVolume.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBarSpeed1.setOnSeekBarChangeListener(new OnSeekChangeListener());
		this.seekBarSpeed2.setOnSeekBarChangeListener(new OnSeekChangeListener());

		this.llLeftUnit.setOnClickListener(new OnAdvSwitchClickListener());
		this.llRightUnit.setOnClickListener(new OnAdvSwitchClickListener());

		this.llLeftWarnings.setOnClickListener(new OnAdvSwitchClickListener());
		this.llRightWarnings.setOnClickListener(new OnAdvSwitchClickListener());
	}

	/**
	 * Handles clicks on the four selector containers. Each branch selects one label and clears the
	 * other, commits the preference, updates the field and notifies the callback.
	 */
	private class OnAdvSwitchClickListener implements View.OnClickListener{

		@Override
		public void onClick(View item) {
			switch (item.getId()) {
			case R.id.ll_left_warnings:
				SettingsPage.this.llLeftWarnings.getChildAt(0).setSelected(true);
				SettingsPage.this.llRightWarnings.getChildAt(0).setSelected(false);
				SettingsPage.this.settings.edit().putBoolean("is_international_warn", true).commit();
				// new Handler() only supplies a Message object. The message is passed straight to
				// cb.handleMessage on this thread and is never queued; here what is 22 and obj is
				// a Boolean.
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(22, true));
				SettingsPage.this.isInternationalWarn = true;
				break;
			case R.id.ll_right_warnings:
				SettingsPage.this.llRightWarnings.getChildAt(0).setSelected(true);
				SettingsPage.this.llLeftWarnings.getChildAt(0).setSelected(false);
				SettingsPage.this.settings.edit().putBoolean("is_international_warn", false).commit();
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(22, false));
				SettingsPage.this.isInternationalWarn = false;
				break;

			case R.id.ll_left_unit:
				SettingsPage.this.llLeftUnit.getChildAt(0).setSelected(true);
				SettingsPage.this.llRightUnit.getChildAt(0).setSelected(false);
				SettingsPage.this.settings.edit().putBoolean("is_km_unit", true).commit();
				// isKmUnit and ratio are both updated before setUnitTexts, so all labels are
				// redrawn in the new unit before the callback is told.
				SettingsPage.this.isKmUnit = true;
				SettingsPage.this.ratio = 1.0F;
				SettingsPage.this.setUnitTexts();
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(SET_DISTANCE_UNIT, 
						SettingsPage.this.isKmUnit));
				break;
			case R.id.ll_right_unit:
				SettingsPage.this.llRightUnit.getChildAt(0).setSelected(true);
				SettingsPage.this.llLeftUnit.getChildAt(0).setSelected(false);
				SettingsPage.this.settings.edit().putBoolean("is_km_unit", false).commit();
				SettingsPage.this.isKmUnit = false;
				// Later onProgressChanged label updates multiply by this ratio.
				SettingsPage.this.ratio = 0.62137F;
				SettingsPage.this.setUnitTexts();
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(SET_DISTANCE_UNIT, 
						SettingsPage.this.isKmUnit));
				break;
			}
		}

	}

	/**
	 * onProgressChanged updates fields and labels live while the user drags. onStopTrackingTouch
	 * commits and sends messages only when the bar is released, so storage and messages see the
	 * final value once per drag.
	 */
	private class OnSeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(tag, "onStopTrackingTouch(), progress:" + seekBar.getProgress());
			// Progress is turned back into a stored value with the same offsets setSeekBarsValues
			// removes: +1 for radii, none for volume, +30 for speeds.
			switch (seekBar.getId()) {
			case R.id.seek_radius1:
				SettingsPage.this.settings.edit().putInt("radius_type_1", seekBar.getProgress() + 1).commit();
				// Sent to the StreamController singleton, not to cb: what 40, arg1 the radius slot
				// 1 to 6, obj the new radius.
				StreamController.getInstance().handleMessage(new Handler().obtainMessage(
						40, 1, 0, seekBar.getProgress() + 1));
				break;
			case R.id.seek_radius2:
				SettingsPage.this.settings.edit().putInt("radius_type_2", seekBar.getProgress() + 1).commit();
				StreamController.getInstance().handleMessage(new Handler().obtainMessage(
						40, 2, 0, seekBar.getProgress() + 1));
				break;
			case R.id.seek_radius3:
				SettingsPage.this.settings.edit().putInt("radius_type_3", seekBar.getProgress() + 1).commit();
				StreamController.getInstance().handleMessage(new Handler().obtainMessage(
						40, 3, 0, seekBar.getProgress() + 1));
				break;
			case R.id.seek_radius4:
				SettingsPage.this.settings.edit().putInt("radius_type_4", seekBar.getProgress() + 1).commit();
				StreamController.getInstance().handleMessage(new Handler().obtainMessage(
						40, 4, 0, seekBar.getProgress() + 1));
				break;
			case R.id.seek_radius5:
				SettingsPage.this.settings.edit().putInt("radius_type_5", seekBar.getProgress() + 1).commit();
				StreamController.getInstance().handleMessage(new Handler().obtainMessage(
						40, 5, 0, seekBar.getProgress() + 1));
				break;
			case R.id.seek_radius6:
				SettingsPage.this.settings.edit().putInt("radius_type_6", seekBar.getProgress() + 1).commit();
				StreamController.getInstance().handleMessage(new Handler().obtainMessage(
						40, 6, 0, seekBar.getProgress() + 1));
				break;
			case R.id.seek_sound:
				// Volume is only committed; no message is sent.
				SettingsPage.this.settings.edit().putInt("volume_value", seekBar.getProgress()).commit();
				break;
			case R.id.seek_limit1:
				SettingsPage.this.settings.edit().putInt("speed1_value", seekBar.getProgress() + 30).commit();
				// Example: progress 20 gives a stored and sent speed of 50.
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(UPDATE_SPEED_LIMIT1, seekBar.getProgress() + 30));
				break;
			case R.id.seek_limit2:
				SettingsPage.this.settings.edit().putInt("speed2_value", seekBar.getProgress() + 30).commit();
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(UPDATE_SPEED_LIMIT2, seekBar.getProgress() + 30));
				break;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.d(tag, "onProgressChanged(): fromUser:" + fromUser);
			// setProgress calls from setSeekBarsValues arrive with fromUser false, so they do not
			// overwrite the cached fields.
			if(fromUser) {
				// i begins with the radius offset of +1. The volume case takes it back to the raw
				// progress, and the speed cases add 29 more for +30 in total; progress 100 gives
				// 101, then 130.
				int i = progress+1;
				switch (seekBar.getId()) {
				case R.id.seek_radius1:
					SettingsPage.this.radiusType1Value = i;
					// The label uses ratio directly, so it shows miles after the mile option has
					// been clicked.
					SettingsPage.this.txtSeek1Value.setText(((int)(SettingsPage.this.radiusType1Value * SettingsPage.this.ratio)) +
							" " + SettingsPage.this.getDistanceUnit());
					break;
				case R.id.seek_radius2:
					SettingsPage.this.radiusType2Value = i;
					SettingsPage.this.txtSeek2Value.setText(((int)(SettingsPage.this.radiusType2Value * SettingsPage.this.ratio)) +
							" " + SettingsPage.this.getDistanceUnit());
					break;
				case R.id.seek_radius3:
					SettingsPage.this.radiusType3Value = i;
					SettingsPage.this.txtSeek3Value.setText(((int)(SettingsPage.this.radiusType3Value * SettingsPage.this.ratio)) +
							" " + SettingsPage.this.getDistanceUnit());
					break;
				case R.id.seek_radius4:
					SettingsPage.this.radiusType4Value = i;
					SettingsPage.this.txtSeek4Value.setText(((int)(SettingsPage.this.radiusType4Value * SettingsPage.this.ratio)) +
							" " + SettingsPage.this.getDistanceUnit());
					break;
				case R.id.seek_radius5:
					SettingsPage.this.radiusType5Value = i;
					SettingsPage.this.txtSeek5Value.setText(((int)(SettingsPage.this.radiusType5Value * SettingsPage.this.ratio)) +
							" " + SettingsPage.this.getDistanceUnit());
					break;
				case R.id.seek_radius6:
					SettingsPage.this.radiusType6Value = i;
					SettingsPage.this.txtSeek6Value.setText(((int)(SettingsPage.this.radiusType6Value * SettingsPage.this.ratio)) + 
							" " + SettingsPage.this.getDistanceUnit());
					break;
				case R.id.seek_sound:
					i--;
					SettingsPage.this.volumeValue = i;
					SettingsPage.this.txtSeekVolume.setText(SettingsPage.this.volumeValue + " %");
					break;
				case R.id.seek_limit1:
					i += 29;
					SettingsPage.this.speed1Value = i;
					SettingsPage.this.txtSeekSpeed1.setText(((int)(SettingsPage.this.speed1Value * SettingsPage.this.ratio)) + 
							" " + SettingsPage.this.getSpeedUnit());					
					break;
				case R.id.seek_limit2:
					i += 29;
					SettingsPage.this.speed2Value = i;
					SettingsPage.this.txtSeekSpeed2.setText(((int)(SettingsPage.this.speed2Value * SettingsPage.this.ratio)) + 
							" " + SettingsPage.this.getSpeedUnit());					
					break;				
				}
			}
		}

	};

	/**
	 * Handles all nine switches. Each branch commits the preference, updates the field and enables
	 * or disables the paired seek bar; the two speed-limit branches also notify the callback.
	 */
	private class OnSwitchChangeStateListener implements
	CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.switch_patrol_warning:
				settings.edit().putBoolean("patrol_warn", isChecked).commit();
				SettingsPage.this.patrolWarn = isChecked;
				setSeekBarsEnabled(SettingsPage.this.patrolWarn, 
						SettingsPage.this.seekBar1, SettingsPage.this.txtSeek1Value);
				break;
			case R.id.switch_radar_control_warning:
				settings.edit().putBoolean("radarWarn", isChecked).commit();
				SettingsPage.this.radarWarn = isChecked;
				setSeekBarsEnabled(SettingsPage.this.radarWarn, 
						SettingsPage.this.seekBar2, SettingsPage.this.txtSeek2Value);
				break;
			case R.id.switch_starionary_radar_warn:
				settings.edit().putBoolean("statRadarWarn", isChecked).commit();
				SettingsPage.this.statRadarWarn = isChecked;
				setSeekBarsEnabled(SettingsPage.this.statRadarWarn, 
						SettingsPage.this.seekBar3, SettingsPage.this.txtSeek3Value);
				break;
			case R.id.switch_constipation:
				settings.edit().putBoolean("trafficJamWarn", isChecked).commit();
				SettingsPage.this.trafficJamWarn = isChecked;
				setSeekBarsEnabled(SettingsPage.this.trafficJamWarn, 
						SettingsPage.this.seekBar4, SettingsPage.this.txtSeek4Value);
				break;
			case R.id.switch_accident:
				settings.edit().putBoolean("accidentWarn", isChecked).commit();
				SettingsPage.this.accidentWarn = isChecked;
				setSeekBarsEnabled(SettingsPage.this.accidentWarn, 
						SettingsPage.this.seekBar5, SettingsPage.this.txtSeek5Value);
				break;
			case R.id.switch_restriction:
				settings.edit().putBoolean("restrictWarn", isChecked).commit();
				SettingsPage.this.restrictWarn = isChecked;
				setSeekBarsEnabled(SettingsPage.this.restrictWarn, 
						SettingsPage.this.seekBar6, SettingsPage.this.txtSeek6Value);
				break;
			case R.id.switch_volume:
				settings.edit().putBoolean("volume_enable", isChecked).commit();
				SettingsPage.this.volumeEnable = isChecked;
				setSeekBarsEnabled(SettingsPage.this.volumeEnable, 
						SettingsPage.this.seekBarVolume, SettingsPage.this.txtSeekVolume);
				break;
			case R.id.switch_limit1:
				settings.edit().putBoolean("speed_limit1_enable", isChecked).commit();
				SettingsPage.this.speedLimit1Enable = isChecked;
				// what 30 (switch_limit1) and 31 (switch_limit2) carry the new checked state as a
				// Boolean. The callback is called before the bar's enabled state is updated.
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(
						30, isChecked));
				setSeekBarsEnabled(SettingsPage.this.speedLimit1Enable, 
						SettingsPage.this.seekBarSpeed1, SettingsPage.this.txtSeekSpeed1);
				break;
			case R.id.switch_limit2:
				settings.edit().putBoolean("speed_limit2_enable", isChecked).commit();
				SettingsPage.this.speedLimit2Enable = isChecked;
				SettingsPage.this.cb.handleMessage(new Handler().obtainMessage(
						31, isChecked));
				setSeekBarsEnabled(SettingsPage.this.speedLimit2Enable, 
						SettingsPage.this.seekBarSpeed2, SettingsPage.this.txtSeekSpeed2);
				break;
			}
		}
	}

	/**
	 * Only an upgrade to full calls setSettingsMode right away, which removes the panel and
	 * enables the controls. A false value is just stored and takes effect at the next onResume.
	 */
	@Override
	public void onUpgradeChanged(boolean isFullVersion) {
		this.isFullVer = isFullVersion;
		if(this.isFullVer)
			setSettingsMode();
	}
}
