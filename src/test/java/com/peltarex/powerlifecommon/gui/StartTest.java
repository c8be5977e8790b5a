package com.peltarex.powerlifecommon.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsGuide() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.peltarex.powerlifecommon.gui");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		assertEquals(WelcomePageActivity.class.getName(), info.activityInfo.name);
		WelcomePageActivity a = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.welcome_use_layout));
		System.out.println(((TextView) ((android.view.ViewGroup) a.findViewById(R.id.welcome_use_layout)).getChildAt(0)).getText());
	}
}
