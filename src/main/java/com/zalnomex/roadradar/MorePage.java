/*
 * Shows a purchase page fragment: onCreateView inflates the layout, attachViewSources looks up its
 * widgets and fills both price labels, and setListeners wires three tappable areas to the purchase
 * flow of the hosting MainActivity. The fragment registers itself as the Handler.Callback of its
 * CustomScrollView, so scroll messages arrive in handleMessage, which attaches a slide animation
 * built by getAnimation to the lower buy bar.
 */
package com.zalnomex.roadradar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class MorePage extends SherlockFragment implements Handler.Callback{
	
	private String tag = "MorePage";
	private MainActivity content;
	private View view;
	private RelativeLayout rlButtonBuyUp;
	private RelativeLayout rlButtonBuyDown;
	private TextView txtCost;
	private TextView txtCostDown;
	private LinearLayout llBuyDown;
	private CustomScrollView scrollView;
	
	float density;
		
	/**
	 * Takes the activity from the static WsdApp.mainActivity, not from getActivity(), so that
	 * field must be set before the fragment is constructed; onCreate reads resources through it.
	 */
	public MorePage() {
		
		this.content = WsdApp.mainActivity;
			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d(tag, "onCreate() called");
		// Density converts the 64 dp slide distance used by getAnimation into pixels.
		density = content.getResources().getDisplayMetrics().density;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
							
		// A view kept from an earlier onCreateView may still be attached to its old container; it
		// is detached, then the field is replaced by a fresh inflation, so every widget field is
		// looked up again.
		if(view != null){
    		if(view.getParent() != null){
            	((ViewGroup)view.getParent()).removeView(view);
            	Log.d(tag, "parent removed");
    		}
    	}
    	
    	view = inflater.inflate(R.layout.more_page, container, false);			    							
					
		// Order matters: attachViewSources needs view set, and setListeners needs the widget
		// fields it fills.
		attachViewSources();				
		setListeners();
				
		return view;
	} // onCreateView
			
	
	
	private void attachViewSources() {
		
		rlButtonBuyUp = (RelativeLayout)view.findViewById(R.id.rlButtonBuyUp);			
		rlButtonBuyDown = (RelativeLayout)view.findViewById(R.id.rlButtonBuyDown);	
		llBuyDown = (LinearLayout)view.findViewById(R.id.llBuyDown);
		txtCost = (TextView)view.findViewById(R.id.txtCost);
		txtCost.setText(MainActivity.price);
		txtCostDown = (TextView)view.findViewById(R.id.txtCostDown);
		txtCostDown.setText(MainActivity.price);
		scrollView = (CustomScrollView)view.findViewById(R.id.scrollView);
		// Registering this fragment makes CustomScrollView deliver its scroll messages to
		// handleMessage.
		scrollView.setCallback(this);
	}
	
	
	private void setListeners() {
		
		// All three areas open the same purchase screen, started for a result through
		// MainActivity's navigation helper.
		rlButtonBuyUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.navigate().toPurchaseAppActivityForResult();
			}
		});
		
		rlButtonBuyDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.navigate().toPurchaseAppActivityForResult();
			}
		});
		
		llBuyDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.navigate().toPurchaseAppActivityForResult();
			}
		});
			
	}	
	
	
	private void goOnWebsite() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://www.sample-vendor.example"));
		startActivity(browserIntent);
	}
	
	private void goOnGooglePlay() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Vendor"));
		startActivity(browserIntent);
	}

	@Override
	public void onResume() {
		super.onResume();	
		Log.d(tag, "onResume() called");	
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy() called");
		// Releases drawables under the root layout, then asks the runtime for a collection; this
		// reads the view field, so onCreateView must have run.
		ConvertHelper.unbindDrawables(view.findViewById(R.id.rlMorePage));
		Runtime.getRuntime().gc();
	}

	// Scroll callbacks from CustomScrollView: 19 = show up, 20 = show down
	@Override
	public boolean handleMessage(Message msg) {
		
		switch (msg.what) {
		case 19:
			Log.d(tag, "SHOW_UP");
			llBuyDown.setAnimation(getAnimation(true));
			break;
			
		case 20:
			Log.d(tag, "SHOW_DOWN");
			llBuyDown.setAnimation(getAnimation(false));
			break;
			
		default:
			break;
		}
		
		
		// Returning false leaves the message unconsumed, so a Handler using this callback still
		// runs its own handleMessage.
		return false;
	}
	
	private Animation getAnimation(boolean showUp) {
		
		TranslateAnimation anim;
		// At density 2.0 pullFor is 128 px: showing up slides the bar from 0 to -128 px, showing
		// down from -128 back to 0, each over 1000 ms.
		int pullFor = (int)(64 * density);
		if(showUp) {
			anim = new TranslateAnimation(0, 0, 0, -pullFor);
		} else {
			anim = new TranslateAnimation(0, 0, -pullFor, 0);
		}
		anim.setDuration(1000);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		
		return anim;
	}

}
