/*
 * Stores the default display's pixel width and height in static fields when init is called with an
 * activity; both stay 0 until then.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 记录屏幕尺寸，供引导页HomeLayout使用
 */
public class Configure {
	public static int screenWidth;
	public static int screenHeight;

	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
