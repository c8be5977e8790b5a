/*
 * Resolves the manifest's launcher activity, checks that it is WelcomePageActivity, starts it with
 * the launcher intent and prints the stub server's port and the text of the first screen to
 * standard output.
 */
package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher entry of the manifest opens the guide; prints what the first screen shows. */
public class StartTest extends JobTestCase {
	@Test
	public void launcherStartsGuide() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match; the package filter leaves out other installed apps.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		assertEquals(WelcomePageActivity.class.getName(), info.activityInfo.name);
		WelcomePageActivity guide = Robolectric.buildActivity(WelcomePageActivity.class, launch).setup().get();
		System.out.println("stub server on 127.0.0.1:" + server.getPort() + "; first screen " + info.activityInfo.name + " shows:");
		print(guide.findViewById(R.id.welcome_layout));
		assertEquals(3, ((ViewGroup) guide.findViewById(R.id.home_layout)).getChildCount());
	}

	private static void print(View v) {
		// Walks the tree depth-first, printing every TextView, subclasses included, and descending
		// only into ViewGroups; other views print nothing.
		if (v instanceof TextView) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
