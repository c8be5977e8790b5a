/*
 * Finishes the given activity and then starts an activity of the given class from it.
 */
package com.peltarex.android.util;

import android.app.Activity;
import android.content.Intent;

/**
 * 
 * 跳转Activity
 * 
 */
public class ActivityIntent {

    /**关闭当前窗体并跳转另一个窗体*/
    public static void backToMain(Activity act, Class clz) {

        act.finish();

        Intent intent = new Intent(act, clz);

        act.startActivity(intent);

    }

}
