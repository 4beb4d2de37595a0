/*
 * Shows the startup layout as a splash screen, records the display height in pixels and keeps the
 * screen on. Each time the window gains focus with no message 111 already queued, one of two paths
 * runs, depending on the "is_full_ver" preference. If it is true, the splash image slides down
 * from above the screen over one second, and its end queues message 111 one second later. If it is
 * false, 111 is queued one second later straight away. Handling 111 opens the main activity and
 * finishes this one, and onDestroy drops a pending 111.
 */
package com.zalnomex.roadradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zalnomex.simpleinappbillingv3.ui.base.BlundellActivity;

public class FirstTimeActivity extends BlundellActivity {
    private String tag = "FirstTimeActivity";//this class/file simple name
    private SharedPreferences shPref;
    /**
     * Display height in pixels, used as the starting vertical offset of the splash animation.
     */
    private ImageView imgSplash;int height;
    float density;
    Point size;


    /*Handle for msg*/
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 111:
                    navigate().toMainActivity();
                    finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_page);
        Log.d(tag,"onCreate() called");

        shPref = getSharedPreferences("wsd_user_settings",
                Context.MODE_PRIVATE);

        // Display.getSize exists from API 13, so older devices read heightPixels from
        // DisplayMetrics instead; both branches leave the height in pixels.
        if (Build.VERSION.SDK_INT >= 13) {
            Display display = getWindowManager().getDefaultDisplay();
            size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            height = displaymetrics.heightPixels;
        }
        //get the dip scale of screen
        density = this.getResources().getDisplayMetrics().density;
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        attachViewSources();
        setListeners();
    }



    private void attachViewSources(){
        getSupportActionBar().hide();
        imgSplash = (ImageView) findViewById(R.id.imgSplash);
    }

    private void setListeners(){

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
    protected void onDestroy() {
        super.onDestroy();
        // Left with Back during the wait: the main activity is not opened.
        mHandler.removeMessages(111);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState() called");
        super.onSaveInstanceState(outState);
    }

    private void startAnimation(){
        runAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(tag, "onWindowFocusChanged() called");
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus change, gained or lost. Only a gained focus with no 111 message
        // waiting starts the animation or queues the message, so the main activity opens once.
        if(!hasFocus || mHandler.hasMessages(111)){
            return;
        }
        // A missing key reads as false, so the shorter path with no animation is taken until the
        // flag is stored.
        if(shPref.getBoolean("is_full_ver",false)){
            startAnimation();
        }else{
            // One second of plain splash before message 111 is handled.
            mHandler.sendEmptyMessageDelayed(111,1000);
        }

    }

    private void runAnimation(){
        Log.d(tag, "display height:"+height);
        // Moves only on Y, from -height to 0, so the image starts fully above the top edge and
        // ends at its layout position; with a height of 1920 it starts 1920 pixels higher.
        TranslateAnimation anim = new TranslateAnimation(0,0,-height,0);
        anim.setDuration(1000);
        // Without fill-after, the image would jump back to its start offset once the animation
        // ends.
        anim.setFillAfter(true);

        // Made visible in the same step the animation is attached, so it is first drawn already
        // moving.
        imgSplash.setVisibility(View.VISIBLE);
        imgSplash.setAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            //After end of animation do this
            @Override
            public void onAnimationEnd(Animation animation) {
                // Another second after the one-second slide, so the full path waits about two
                // seconds before the main activity opens.
                mHandler.sendEmptyMessageDelayed(111,1000);
            }
        });


    }


}
