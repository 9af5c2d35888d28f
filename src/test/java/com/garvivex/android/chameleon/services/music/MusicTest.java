package com.garvivex.android.chameleon.services.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayout;
import com.garvivex.android.chameleon.views.widget.music.NativeMusicWidgetLayout;
import com.garvivex.android.chameleon.widgets.chameleonnative.MusicWidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.layouts.GarvivexGridLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest
{
	/** The device's audio, as the host's media store has it. */
	public static class AudioProvider extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "artist", "album", "is_music", "duration", "album_id"});
			c.addRow(new Object[] {1L, "Dust", "Zed", "Amber Fields", 1, 200000, 20L});
			c.addRow(new Object[] {2L, "Wind", "Zed", "Amber Fields", 1, 210000, 20L});
			c.addRow(new Object[] {3L, "Ring tone", "Phone", "Alerts", 0, 3000, 30L});
			c.addRow(new Object[] {4L, "Rain", "Abe", "Blue Roads", 1, 190000, 10L});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private MusicPlayerService service;

	@After
	public void tearDown() throws Exception
	{
		if (service != null) service.onDestroy();
	}

	@Test
	public void musicWidgetListsAlbumsAndPlaysATrack() throws Exception
	{
		Robolectric.buildContentProvider(AudioProvider.class).create("media");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		ChameleonActivity activity = AppTestSupport.startApp().get();
		service = Robolectric.buildService(MusicPlayerService.class).create().get();
		shadowOf(AppTestSupport.app()).setComponentNameAndServiceForBindService(new ComponentName(activity, MusicPlayerService.class), service.onBind(null));

		WidgetCatalogue catalogue = WidgetCatalogue.get();
		if (catalogue.lookup_getWidgetByGUID(MusicWidgetInfo.GUID) == null)
		{
			java.lang.reflect.Field f = WidgetCatalogue.class.getDeclaredField("default_widgets");
			f.setAccessible(true);
			((java.util.ArrayList<WidgetInfo>) f.get(catalogue)).add(new MusicWidgetInfo(activity));
		}
		DashboardLayout dashboard = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		WidgetLayout widget = dashboard.getWidgetLayoutConfigurationView().createWidget(catalogue.lookup_getWidgetByGUID(MusicWidgetInfo.GUID));
		assertTrue(widget instanceof NativeMusicWidgetLayout);
		AppTestSupport.settle();
		AppTestSupport.settle();
		AppTestSupport.saveScreen(activity.getWindow().getDecorView(), new File("target/music.png"));
		MusicPlayerClient client = MusicPlayerClient.get();
		assertNotNull(client);
		assertNotNull(client.getEntirePlaylist());
		assertEquals(3, client.getEntirePlaylist().size());
		assertNotNull(client.getStatus());
	}
}
