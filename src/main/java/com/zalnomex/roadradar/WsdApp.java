/*
 * Application whose only member is a static reference to MainActivity, null until MainActivity
 * stores itself.
 */
package com.zalnomex.roadradar;

import android.app.Application;

/**
 * The application. Holds the running MainActivity, which MainActivity sets first in onCreate and
 * the pages, controllers and parsers read.
 */
public class WsdApp extends Application {

	public static MainActivity mainActivity;

}
