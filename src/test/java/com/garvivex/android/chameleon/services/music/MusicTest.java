package com.garvivex.android.chameleon.services.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.AppTestSupport;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.DashboardLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuButton;
import com.garvivex.android.chameleon.views.widget.music.NativeMusicWidgetLayout;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.chameleonnative.MusicWidgetInfo;
import com.garvivex.android.chameleon.widgets.views.music.TrackListingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest
{
	/** The device's audio, as the host's media store has it: two albums and one ring tone. */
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
	private MediaPlayer player;
	private NativeMusicWidgetLayout widget;
	private MusicPlayerClient client;

	@Before
	public void setUp() throws Exception
	{
		// The client is a process-wide singleton; each test starts a fresh process's worth of it.
		Field field = MusicPlayerClient.class.getDeclaredField("client");
		field.setAccessible(true);
		field.set(null, null);
		field = MusicPlayerClient.class.getDeclaredField("listeners");
		field.setAccessible(true);
		((List<?>) field.get(null)).clear();
	}

	@After
	public void tearDown()
	{
		if (service != null)
		{
			service.onDestroy();
		}
	}

	@Test
	public void musicWidgetListsAlbumsAndPlaysATrackWithItsCover() throws Exception
	{
		File cover = new File(Environment.getExternalStorageDirectory(), "Music/Amber Fields/cover.png");
		cover.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cover);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		placeMusicWidget();

		assertEquals(Arrays.asList("Amber Fields", "Blue Roads"), albums(listing(TrackListingView.ListMode.ALBUMS_LIST)));
		assertEquals(Arrays.asList("Dust", "Wind"), titles(listing(TrackListingView.ListMode.SONGS_LIST).trackListings));

		widget.onPlayPause();
		advance(100);

		assertTrue(client.getStatus().playing);
		assertEquals(Uri.parse("content://media/external/audio/media/1"), shadowOf(player).getSourceUri());
		assertEquals("Dust", widget.getPlayingTrack().title);
		assertEquals(cover, client.getAlbumArtFile());
		assertEquals(30, client.getAlbumArtBitmap().getHeight());
	}

	@Test
	public void controlsPauseResumeSkipSeekAndSetTheVolume() throws Exception
	{
		placeMusicWidget();
		widget.onPlayPause();
		advance(100);

		widget.onPlayPause();
		advance(100);
		assertTrue(client.getStatus().paused);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		widget.onPlayPause();
		advance(100);
		assertTrue(client.getStatus().playing);

		widget.onNext();
		advance(100);
		assertEquals("Wind", widget.getPlayingTrack().title);
		assertEquals(Uri.parse("content://media/external/audio/media/2"), shadowOf(player).getSourceUri());
		widget.onPrevious();
		advance(100);
		assertEquals("Dust", widget.getPlayingTrack().title);

		client.seekToPosition(60000);
		advance(100);
		assertTrue(player.getCurrentPosition() >= 60000);
		client.setVolume(0.4f, 0.8f);
		advance(100);
		assertEquals(0.6f, client.getStatus().volume, 0.001f);
		assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
	}

	@Test
	public void seekWhilePausedKeepsThePlayerPaused() throws Exception
	{
		placeMusicWidget();
		widget.onPlayPause();
		advance(100);
		widget.onPlayPause();
		advance(100);

		client.seekToPosition(60000);
		advance(100);
		assertTrue(client.getStatus().paused);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
	}

	@Test
	public void albumsSortByNameOrArtistAndAPickedAlbumBecomesThePlaylist() throws Exception
	{
		placeMusicWidget();
		TrackListingView albums = listing(TrackListingView.ListMode.ALBUMS_LIST);

		widget.onWidgetButtonSelected(menuButton(NativeMusicWidgetLayout.ARTIST_ID));
		advance(100);
		assertEquals(Arrays.asList("Blue Roads", "Amber Fields"), albums(albums));
		widget.onWidgetButtonSelected(menuButton(NativeMusicWidgetLayout.ALBUMS_ID));
		advance(100);
		assertEquals(Arrays.asList("Amber Fields", "Blue Roads"), albums(albums));

		// A tap on the second row picks "Blue Roads", and the widget slides to its tracks.
		long now = android.os.SystemClock.uptimeMillis();
		float y = 2 * TrackListingView.TRACK_ITEM_HEIGHT;
		albums.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		albums.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		advance(1000);
		assertEquals(Arrays.asList("Rain"), titles(client.getStatus().currentPlayList));
		assertEquals(View.VISIBLE, listing(TrackListingView.ListMode.SONGS_LIST).getVisibility());
		assertEquals(View.GONE, albums.getVisibility());
	}

	@Test
	public void trackChangesWrapAroundAndFollowTheEndOfATrack() throws Exception
	{
		placeMusicWidget();
		widget.onPrevious();
		advance(100);
		assertEquals(1, client.getStatus().currentMusicIndex);
		assertEquals("Wind", widget.getPlayingTrack().title);

		widget.onNext();
		advance(100);
		assertEquals(0, client.getStatus().currentMusicIndex);

		service.onCompletion(player);
		advance(100);
		assertEquals(1, client.getStatus().currentMusicIndex);
	}

	@Test
	public void shuffleFromTheMenuPlaysAllTracksInTheShuffledOrder() throws Exception
	{
		placeMusicWidget();
		widget.onWidgetButtonSelected(menuButton(NativeMusicWidgetLayout.SHUFFLE_ID));
		advance(1000);
		TrackListingView tracks = listing(TrackListingView.ListMode.SONGS_LIST);
		List<String> shuffled = titles(tracks.trackListings);
		assertEquals(new HashSet<String>(Arrays.asList("Dust", "Wind", "Rain")), new HashSet<String>(shuffled));
		assertEquals(Arrays.asList("Dust", "Wind", "Rain"), titles(client.getEntirePlaylist()));
		assertEquals(View.VISIBLE, tracks.getVisibility());

		// A tap on the last row plays the track shown there.
		long now = android.os.SystemClock.uptimeMillis();
		float y = 20 * TrackListingView.TRACK_ITEM_HEIGHT;
		tracks.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		tracks.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		advance(100);
		MusicData last = tracks.trackListings.get(2);
		assertEquals(shuffled, titles(client.getStatus().currentPlayList));
		assertEquals(Uri.parse("content://media/external/audio/media/" + last.id), shadowOf(player).getSourceUri());
		assertEquals(last.title, widget.getPlayingTrack().title);
	}

	/** Starts the app with the device's audio, the bound player service, and the music widget on the dashboard. */
	private void placeMusicWidget() throws Exception
	{
		Robolectric.buildContentProvider(AudioProvider.class).create("media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		ChameleonActivity activity = AppTestSupport.startApp().get();
		service = Robolectric.buildService(MusicPlayerService.class).create().get();
		shadowOf(AppTestSupport.app()).setComponentNameAndServiceForBindService(new ComponentName(activity, MusicPlayerService.class), service.onBind(null));

		WidgetCatalogue catalogue = WidgetCatalogue.get();
		DashboardLayout dashboard = AppTestSupport.findView(activity.wrapper, DashboardLayout.class);
		widget = (NativeMusicWidgetLayout) dashboard.getWidgetLayoutConfigurationView().createWidget(catalogue.lookup_getWidgetByGUID(MusicWidgetInfo.GUID));
		advance(2500);
		client = MusicPlayerClient.get();
	}

	private static void advance(long ms)
	{
		AppTestSupport.settle();
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		AppTestSupport.settle();
	}

	private TrackListingView listing(TrackListingView.ListMode mode)
	{
		for (int i = 0; i < widget.getChildCount(); i++)
		{
			View child = widget.getChildAt(i);
			if (child instanceof TrackListingView && ((TrackListingView) child).currentListMode == mode)
			{
				return (TrackListingView) child;
			}
		}
		return null;
	}

	private WidgetLayoutMenuButton menuButton(int id)
	{
		for (WidgetLayoutMenuButton button : widget.getWidgetMenuButtons())
		{
			if (button.getId() == id)
			{
				return button;
			}
		}
		return null;
	}

	private static List<String> albums(TrackListingView view)
	{
		List<String> names = new ArrayList<String>();
		for (MusicData track : view.trackListings)
		{
			names.add(track.album);
		}
		return names;
	}

	private static List<String> titles(List<MusicData> tracks)
	{
		List<String> names = new ArrayList<String>();
		for (MusicData track : tracks)
		{
			names.add(track.title);
		}
		return names;
	}
}
