package com.garvivex.android.chameleon.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.verify.VerifyActivity;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.launcher.LauncherShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void unverifiedStartGoesToVerifyActivity()
	{
		ChameleonActivity activity = Robolectric.buildActivity(ChameleonActivity.class).setup().get();

		Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
		assertNull(AppTestSupport.findView(activity.wrapper, DashboardLayout.class));
	}

	@Test
	public void verifiedStartShowsFirstRunDashboardsAndShelf() throws Exception
	{
		AppTestSupport.installApp("com.android.dialer", "Phone");
		AppTestSupport.installApp("com.android.settings", "Settings");

		ChameleonActivity activity = AppTestSupport.startApp().get();

		User user = Model.get(activity).getCurrentUser();
		assertEquals(2, user.getDashboards().size());
		assertEquals("Home", user.getDashboards().get(0).label);
		assertEquals("Work", user.getDashboards().get(1).label);

		DashboardLayout dashboard = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		assertNotNull(dashboard);
		assertEquals(user.getDashboards().get(0).getGUID(), dashboard.getGUID());
		assertTrue(dashboard.getPages().size() > 0);

		LauncherShelf shelf = AppTestSupport.findView(activity.wrapper, LauncherShelf.class);
		assertNotNull(shelf);
		assertNotNull(shelf.getGestureButton());
		Dashboard current = dashboard.getDashboard();
		assertEquals(2, current.getAppTrayApps().size());

		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/start.png"));
	}
}
