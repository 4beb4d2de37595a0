/*
 * Fragment that lists events in a ListView through an inner BaseAdapter reading the events field.
 * New lists arrive through handleMessage, which replaces events and asks StreamController once for
 * the addresses still missing. Address results come back as another message that only redraws,
 * because they are written into the same event objects. The request is made only while the page is
 * resumed, and onResume repeats it, so events received in the background get their addresses once
 * the page shows.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalnomex.data_structures.EventDataStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * The fetched events, nearest first, with type, distance, street and city. Addresses not known yet
 * are asked from StreamController and filled in as they come.
 */
public class EventsPage extends SherlockFragment implements Handler.Callback, AppPremiumUpgrading {

	/**
	 * what values handled by handleMessage: 10 and 32 both carry a new event list in obj, 17
	 * reports a found address.
	 */
	private final int OBTAIN_NEW_EVENTS = 10;
	private final int OBTAIN_FOUND_ADDRESS = 17;
	private final int SUCCES_SENT_EVENT = 32;

	private String tag = "EventsPage";
	private MainActivity content = WsdApp.mainActivity;
	private View view;
	private ListView lvEvents;
	private EventsAdapter adapter = new EventsAdapter();
	/**
	 * Replaced, never changed in place; the adapter reads it on every call, so
	 * notifyDataSetChanged must follow each replacement.
	 */
	private List<EventDataStruct> events = new ArrayList<EventDataStruct>();
	private SharedPreferences settings;
	private boolean isFullVer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate() called");
		// is_km_unit is read from these preferences again for every row.
		settings = content.getSharedPreferences("wsd_user_settings", Context.MODE_PRIVATE);
		isFullVer = settings.getBoolean("is_full_ver", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.events_page, container, false);
		lvEvents = (ListView) view.findViewById(R.id.lvEvents);
		lvEvents.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume() called");
		adapter.notifyDataSetChanged();
		// Covers events whose addresses were not requested while the page was not resumed.
		getMissingAddresses();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy() called");
		ConvertHelper.unbindDrawables(view.findViewById(R.id.llEventsPage));
	}

	/** only while the page is shown, one request for all the events without an address */
	private void getMissingAddresses() {
		// getInstance() can be null; then nothing is asked, and onResume or the next list tries
		// again.
		if (!isResumed() || StreamController.getInstance() == null)
			return;
		for (EventDataStruct event : events) {
			// The first event without a country triggers one request for all of them; an empty or
			// fully resolved list asks nothing.
			if (event.getCountry() == null) {
				StreamController.getInstance().getNewAddresses(this);
				return;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case OBTAIN_NEW_EVENTS:
		case SUCCES_SENT_EVENT:
			Log.d(tag, "new events list");
			// Copies the sent list so later changes to the sender's list do not reach the adapter;
			// the event objects themselves are shared.
			events = new ArrayList<EventDataStruct>((List<EventDataStruct>) msg.obj);
			adapter.notifyDataSetChanged();
			getMissingAddresses();
			break;
		case OBTAIN_FOUND_ADDRESS:
			// the event is one of the listed ones, its address now set
			adapter.notifyDataSetChanged();
			break;
		}
		// false lets a Handler built with this callback still run its own handleMessage.
		return false;
	}

	@Override
	public void onUpgradeChanged(boolean isFullVersion) {
		isFullVer = isFullVersion;
		adapter.notifyDataSetChanged();
	}

	private class EventsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Recycled rows are reused; every field is set below for each position, so nothing
			// from an earlier event stays.
			if (row == null)
				row = LayoutInflater.from(content).inflate(R.layout.events_row, parent, false);
			EventDataStruct event = events.get(position);

			// A type other than 5 or 8 to 12 keeps 0, and the row shows no icon.
			int resIcon = 0;
			switch (event.getType()) {
			case 5:
				resIcon = R.drawable.pin_radar_static_2x;
				break;
			case 8:
				resIcon = R.drawable.pin_picket_2x;
				break;
			case 9:
				resIcon = R.drawable.pin_accident_2x;
				break;
			case 10:
				resIcon = R.drawable.pin_radar_2x;
				break;
			case 11:
				resIcon = R.drawable.pin_constipation_2x;
				break;
			case 12:
				resIcon = R.drawable.pin_obmedzenie_2x;
				break;
			}
			((ImageView) row.findViewById(R.id.imgEventType)).setImageResource(resIcon);
			// The label follows the setting, read per row, while the number is the stored distance
			// rounded to one place; 1.26 becomes "1.3 km".
			String unit = settings.getBoolean("is_km_unit", true) ? "km" : "mi.";
			((TextView) row.findViewById(R.id.txtEventDistance)).setText(
					ConvertHelper.round(event.getDistance(), 1) + " " + unit);
			((TextView) row.findViewById(R.id.txtEventStreet)).setText(event.getStreet());
			((TextView) row.findViewById(R.id.txtEventCity)).setText(event.getCity());
			return row;
		}
	}
}
