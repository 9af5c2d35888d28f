package com.garvivex.android.chameleon.shoutouts;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.BubblesLayout;
import com.garvivex.android.chameleon.activities.ShoutOutsActivity;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoutOutsTest
{
	@Test
	public void shoutOutsIsItsOwnLauncherEntryAndShowsTheNamesAsBubbles() throws Exception
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppTestSupport.app().getPackageName());
		ResolveInfo entry = null;
		for (ResolveInfo info : AppTestSupport.app().getPackageManager().queryIntentActivities(launcher, 0))
		{
			if (info.activityInfo.name.equals(ShoutOutsActivity.class.getName()))
			{
				entry = info;
			}
		}
		assertNotNull(entry);
		assertEquals("Shout-outs", entry.loadLabel(AppTestSupport.app().getPackageManager()).toString());
		AppTestSupport.startApp();
		for (LaunchableApp app : LaunchableCatalogue.get().getAllApplications())
		{
			assertNotEquals(ShoutOutsActivity.class.getName(), app.getComponentName().getClassName());
		}

		ShoutOutsActivity activity = Robolectric.buildActivity(ShoutOutsActivity.class).setup().get();
		AppTestSupport.settle();

		ShoutOutsView view = AppTestSupport.findView(activity.getWindow().getDecorView(), ShoutOutsView.class);
		assertTrue(view.nameListArray.contains("Celia Marsh"));
		assertEquals(20, view.nameListArray.size());
		assertTrue(textOf(view).contains("Thanks to 20 backers!"));
		BubblesLayout bubbles = AppTestSupport.findView(view, BubblesLayout.class);
		assertTrue(bubbles.getChildCount() > 0);
		for (int i = 0; i < bubbles.getChildCount(); i++)
		{
			assertTrue(view.nameListArray.toString().toUpperCase().contains(nameOf((UserCircleView) bubbles.getChildAt(i))));
		}
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/shoutouts.png"));
	}

	@Test
	public void nameSearchShowsTheExactMatchFirstAndPartialMatchesNext() throws Exception
	{
		ShoutOutsActivity activity = Robolectric.buildActivity(ShoutOutsActivity.class).setup().get();
		AppTestSupport.settle();
		ShoutOutsView view = AppTestSupport.findView(activity.getWindow().getDecorView(), ShoutOutsView.class);
		BubblesLayout bubbles = AppTestSupport.findView(view, BubblesLayout.class);
		EditText field = AppTestSupport.findView(view, EditText.class);

		field.setText("celia marsh");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The first circle placed is the last child, and nothing conflicts with it.
		assertEquals("CELIA MARSH", nameOf((UserCircleView) bubbles.getChildAt(bubbles.getChildCount() - 1)));

		List<String> partial = new ArrayList<String>(view.getPotentialUsersFromList("ar"));
		Collections.sort(partial);
		assertEquals(Arrays.asList("CELIA MARSH", "FARID NASSER", "INES VARGAS", "NILS HAVARD"), partial);
		assertEquals("nils havard", view.getPotentialUsersFromList("NILS HAVARD").get(0));
		assertTrue(view.getPotentialUsersFromList("xyz").isEmpty());
	}

	private static String nameOf(UserCircleView circle) throws Exception
	{
		Field field = UserCircleView.class.getDeclaredField("nameArray");
		field.setAccessible(true);
		return String.join(" ", (String[]) field.get(circle));
	}

	private static String textOf(ShoutOutsView view)
	{
		StringBuilder all = new StringBuilder();
		collect(view, all);
		return all.toString();
	}

	private static void collect(android.view.View v, StringBuilder all)
	{
		if (v instanceof TextView)
		{
			all.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			{
				collect(((android.view.ViewGroup) v).getChildAt(i), all);
			}
		}
	}
}
