/*
 * Drives a dashboard music widget that shows album covers, a play/pause control bar and two lists,
 * albums and tracks, which slide sideways to swap places. Once the layout is initialised it adds
 * its lazily created child views and keeps posting configureMusicClient until MusicPlayerClient
 * returns a status. It then registers musicPlayerListener, whose callbacks refill the shared
 * tracks list, swap album art and run the play/pause crossfade. onLayout splits the area under the
 * title bar by AlbumCoverMode, and onCollapseToggle moves the same views between its two
 * arrangements. Menu buttons for albums, artists and shuffle call the client and then move to the
 * matching list.
 */
package com.garvivex.android.chameleon.views.widget.music;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.model.UrlItem;
import com.garvivex.android.chameleon.services.music.MusicData;
import com.garvivex.android.chameleon.services.music.MusicPlayerClient;
import com.garvivex.android.chameleon.services.music.MusicPlayerStatus;
import com.garvivex.android.chameleon.views.widget.NativeWidgetLayout;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutChrome;
import com.garvivex.android.chameleon.views.widget.WidgetLayoutMenuButton;
import com.garvivex.android.chameleon.widgets.views.music.MusicArtGenerator;
import com.garvivex.android.chameleon.widgets.views.music.TrackListingView;
import com.garvivex.android.layouts.GarvivexGridLayout;
import com.garvivex.android.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements MusicPlayerView.Listener so the controls view created in getMusicPlayerControlsView
 * reports play/pause, previous, next, back and collapse presses to this layout.
 */
public class NativeMusicWidgetLayout extends NativeWidgetLayout implements MusicPlayerView.Listener {

    public static final String TAG = "ChameleonDebug.HTMLOverlayWindow";
    public static final int NO_SONG = -1;
    /**
     * Milliseconds configureMusicClient waits before trying again when the client or its status is
     * not yet available.
     */
    public static final long TRY_AGAIN_DELAY = 1000L;
    public static final float TITLE_TRACK_SIZE_DIP = 23;
    public static final float SUBTITLE_ALBUM_SIZE_DIP = 19;
    public static final float LIST_TRACK_SIZE_DIP = 20;
    public static final float LIST_TRACK_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(LIST_TRACK_SIZE_DIP);

    private static int viewBackgroundColour = 0;
    public static final int META_HEADER_HEIGHT_DIP = 100;
    /**
     * Each *_DIP constant has a pixel twin converted once, when the class is initialised, through
     * ChameleonActivity, so these values follow the screen density at that moment.
     */
    public static final int META_HEADER_HEIGHT = ChameleonActivity.convertFromDipToPixels(META_HEADER_HEIGHT_DIP);
    public static final int ALBUM_META_HEIGHT_DIP = 80;
    public static int ALBUM_META_HEIGHT = ChameleonActivity.convertFromDipToPixels(ALBUM_META_HEIGHT_DIP);
    public static final int FOOTER_HEIGHT_DIP = 120;
    /**
     * Height of the control bar: getMusicPlayerControlsView, onLayout and onCollapseToggle all
     * size or offset the bar with it.
     */
    public static int FOOTER_HEIGHT = ChameleonActivity.convertFromDipToPixels(FOOTER_HEIGHT_DIP);
    public static final int PADDING_DIP = 20;
    public static final int PADDING = ChameleonActivity.convertFromDipToPixels(PADDING_DIP);
    public static final float TITLE_TRACK_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(TITLE_TRACK_SIZE_DIP);
    public static final float SUBTITLE_ALBUM_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(SUBTITLE_ALBUM_SIZE_DIP);

    public static final int LARGE_BUTTON_HEIGHT_DIP = 100;
    public static final int LARGE_BUTTON_HEIGHT = ChameleonActivity.convertFromDipToPixels(LARGE_BUTTON_HEIGHT_DIP);
    public static final int MEDIUM_BUTTON_HEIGHT_DIP = 50;
    public static final int MEDIUM_BUTTON_HEIGHT = ChameleonActivity.convertFromDipToPixels(MEDIUM_BUTTON_HEIGHT_DIP);
    public static final int SMALL_BUTTON_HEIGHT_DIP = 20;
    public static final int SMALL_BUTTON_HEIGHT = ChameleonActivity.convertFromDipToPixels(SMALL_BUTTON_HEIGHT_DIP);
    public static final int PROGRESS_PADDING_DIP = 12;
    public static final int PROGRESS_PADDING = ChameleonActivity.convertFromDipToPixels(PROGRESS_PADDING_DIP);
    public static final int TITLE_SUBTITLE_PADDING_DIP = 5;
    public static final int TITLE_SUBTITLE_PADDING = ChameleonActivity.convertFromDipToPixels(TITLE_SUBTITLE_PADDING_DIP);
    public static final int CONTROLS_PADDING_DIP = 15;
    public static final int CONTROLS_PADDING = ChameleonActivity.convertFromDipToPixels(CONTROLS_PADDING_DIP);
    public static final int BUTTON_HIT_AREA_PADDING_DIP = 10;
    public static final int BUTTON_HIT_AREA_PADDING = ChameleonActivity.convertFromDipToPixels(BUTTON_HIT_AREA_PADDING_DIP);
    public static final int VOLUME_DIAL_HEIGHT_DIP = 50;
    public static final int VOLUME_DIAL_HEIGHT = ChameleonActivity.convertFromDipToPixels(VOLUME_DIAL_HEIGHT_DIP);
    public static final int VOLUME_INDICATOR_HEIGHT_DIP = 22;
    public static final int VOLUME_INDICATOR_HEIGHT = ChameleonActivity.convertFromDipToPixels(VOLUME_INDICATOR_HEIGHT_DIP);
    public static final int PLAY_RADIAL_BACKGROUND_SIZE_DIP = 70;
    public static final int PLAY_RADIAL_BACKGROUND_SIZE = ChameleonActivity.convertFromDipToPixels(PLAY_RADIAL_BACKGROUND_SIZE_DIP);

    /**
     * Created in initLayout, so callbacks posted to it run on the thread that built the widget; it
     * carries the client retries and the delayed list switch.
     */
    protected Handler handler;

    /**
     * A fresh animator is built on every switchListView call and stored here.
     */
    private ValueAnimator sideswipe_lists_animator;

    // Crossfades the play and pause buttons
    private ValueAnimator playPauseAnimator;

    // The collection of songs / radio stations
    private ArrayList<MusicData> tracks;

    /**
     * updateContentToMatchLayout sets SHOWTRACKLISTING or NOTRACKLISTING, and onLayout positions
     * children only for SHOWTRACKLISTING; configureTrackListingView maps the grid-size values to
     * list columns.
     */
    private enum WidgetMode {
        NONE,
        THREE_BY_THREE,
        THREE_BY_TWO,
        THREE_BY_ONE,
        TWO_BY_THREE,
        TWO_BY_TWO,
        TWO_BY_ONE,
        ONE_BY_THREE,
        ONE_BY_ONE,
        SHOWTRACKLISTING,
        NOTRACKLISTING;
    }

    private enum RepeatMode {
        OFF,
        REPEAT_ONE,
        REPEAT_ALL;
    }

    private enum ShuffleMode {
        ON,
        OFF;
    }
    private WidgetMode currentWidgetMode = WidgetMode.NONE;
    private RepeatMode currentRepeatMode = RepeatMode.OFF;
    private ShuffleMode currentShuffleMode = ShuffleMode.OFF;
    /**
     * playerStatusChanged moves currentStatus into previousStatus before storing the new one.
     * currentStatus starts as an empty status object, so the first comparison already has a
     * non-null previous value.
     */
    private MusicPlayerStatus previousStatus = null;
    private MusicPlayerStatus currentStatus = new MusicPlayerStatus();
    private boolean statusInitialized = false;
    private String itemTitle = "";
    private String itemSubtitle = "";

    private TrackListingView trackListingView;

    private TitleSubtitleView albumMetaView;
    private View playerBarBg = null;
    private ImageView albumArtBitmapView = null;
    private TextView titleTextView = getMusicPlayerControlsView().getStyledTextView(24, Color.WHITE, true);
    private TextView subtitleTextView = getMusicPlayerControlsView().getStyledTextView(18, Color.WHITE, false);
    private UrlItem[] urlList = null;
    private Context viewContext = null;

    private MusicPlayerView musicPlayerView = null;
    /**
     * SHOW_COVERS puts the covers in the top half with the control bar over their bottom edge,
     * while COLLAPSED hides the covers and puts the bar directly under the title bar;
     * onCollapseToggle switches between them.
     */
    private enum AlbumCoverMode {
        COLLAPSED,
        SHOW_COVERS
    }
    public static final int ALBUM_ART_RADIUS_LARGE_DIP = 300;
    /**
     * setAlbumArt renders art into a square whose side is twice this radius.
     */
    public static final int ALBUM_ART_RADIUS_LARGE = ChameleonActivity.convertFromDipToPixels(ALBUM_ART_RADIUS_LARGE_DIP);
    public static final int ALBUM_ART_RADIUS_MEDIUM_DIP = 90;
    public static final int ALBUM_ART_RADIUS_MEDIUM = ChameleonActivity.convertFromDipToPixels(ALBUM_ART_RADIUS_MEDIUM_DIP);
    public static final int ALBUM_ART_RADIUS_SMALL_DIP = 75;
    public static final int ALBUM_ART_RADIUS_SMALL = ChameleonActivity.convertFromDipToPixels(ALBUM_ART_RADIUS_SMALL_DIP);
    /**
     * Per instance, so each widget keeps its own mode.
     */
    public AlbumCoverMode albumCoverMode = AlbumCoverMode.SHOW_COVERS;
    /**
     * Which list is on screen. It changes only in animator_listener.onAnimationEnd, so during a
     * slide it still names the list that is leaving.
     */
    private enum ListViewMode {
        TRACKLISTING,
        ALBUMLISTING
    }
    public ListViewMode listViewMode = ListViewMode.ALBUMLISTING;

    /**
     * createMenuButton and onWidgetButtonSelected dispatch on these IDs; any other ID is passed to
     * the superclass.
     */
    public static final int SHUFFLE_ID = 6;
    public static final int ALBUMS_ID = 7;
    public static final int ARTIST_ID = 8;

    private MusicPlayerCoversLayout musicPlayerCoverLayout = null;

    private static Bitmap icon;
    /**
     * Held as one instance so handler.removeCallbacks can cancel a pending retry before another is
     * posted.
     */
    private Runnable configureMusicClientRunnable = new Runnable() {
        @Override
        public void run() {
            configureMusicClient();
        }
    };

    /**
     * initLayout runs after the superclass constructor, so the handler, the animator and the
     * tracks list exist before any layout callback can use them.
     */
    public NativeMusicWidgetLayout(Context context) {
        super(context);
        viewContext = context;
        initLayout();
    }

    public void setUrlItemList(UrlItem[] urlItemList) {
        urlList = urlItemList;
    }

    public UrlItem[] getUrlItemList() {
        return urlList;
    }

    /**
     * After the superclass handles the new grid placement, the child views are rebuilt for the new
     * layout params.
     */
    @Override
    public void onLayoutUpdated() {
        super.onLayoutUpdated();
        updateContentToMatchLayout(getGridLayoutParams());
    }

    /**
     * The rects are zeroed here so that onLayout sees them as empty and fills them on its first
     * pass.
     */
    private void initLayout() {
        handler = new Handler();

        playPauseAnimator = new ValueAnimator();
        playPauseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        playPauseAnimator.setDuration(250);
        // A value of 1 shows the play button and hides pause; 0 does the reverse. onPause animates
        // toward 1 and onResume toward 0.
        playPauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                getMusicPlayerControlsView().getPlayButton().setAlpha(value);
                getMusicPlayerControlsView().getPauseButton().setAlpha(1 - value);
            }
        });

        // This same list becomes the track list view's data provider, so addTrack and resetTracks
        // change what that view shows once onTracksUpdated is called.
        tracks = new ArrayList<MusicData>();

        albumCoversViewRect.left = 0;
        albumCoversViewRect.right = 0;
        albumCoversViewRect.top = 0;
        albumCoversViewRect.bottom = 0;

        listingViewRect.left = 0;
        listingViewRect.right = 0;
        listingViewRect.top = 0;
        listingViewRect.bottom = 0;

        // Resets this widget's mode.
        albumCoverMode = AlbumCoverMode.SHOW_COVERS;
    }

    /**
     * Built on first use; every later call returns the same instance.
     */
    protected MusicPlayerCoversLayout getMusicPlayerCovers() {
        if (musicPlayerCoverLayout == null) {
            musicPlayerCoverLayout = new MusicPlayerCoversLayout(getContext());
        }
        return musicPlayerCoverLayout;
    }

    /**
     * When the client and its status exist, it pushes the current art, status and playlist through
     * musicPlayerListener so the widget matches the player right away, then marks music as found
     * or not found. If either is missing it schedules itself again.
     */
    private void configureMusicClient() {
        boolean tryAgain = false;
        MusicPlayerClient client = MusicPlayerClient.get(getContext());
        if (client != null) {
            MusicPlayerStatus status = client.getStatus();
            client.addListener(musicPlayerListener);

            if (status != null) {

                // Initialize as needed
                musicPlayerListener.albumArtUpdated(client.getAlbumArtBitmap());
                // The status goes through before the playlist, so currentStatus is already set
                // when the playlist handler clears and refills the tracks.
                musicPlayerListener.playerStatusChanged(status);
                musicPlayerListener.playlistChanged(status.currentPlayList);

                client.createAlbumsList(true, true);

                ArrayList<MusicData> playlist = status.currentPlayList;

                // A null or empty playlist shows the placeholder text and disables the transport
                // buttons.
                if (playlist == null || playlist.size() == 0) {
                    onNoMusicFound();
                }
                else {
                    onMusicFound();
                }
            }
            else {
                tryAgain = true;
            }
        }
        else {
            tryAgain = true;
        }

        // Removing first leaves at most one retry pending, even if configureMusicClient is also
        // posted from updateContentToMatchLayout.
        if (tryAgain) {
            handler.removeCallbacks(configureMusicClientRunnable);
            handler.postDelayed(configureMusicClientRunnable, TRY_AGAIN_DELAY);
        }
    }

    /**
     * Starts GONE because listViewMode starts as ALBUMLISTING; switchListView makes it visible
     * when it slides in.
     */
    private TrackListingView getTrackListingView() {
        if (trackListingView == null) {
            trackListingView = new TrackListingView(getContext());
            trackListingView.setDataProvider(tracks);
            trackListingView.setBackgroundColor(viewBackgroundColour);
            trackListingView.setListener(trackListingViewListener);
            trackListingView.setVisibility(View.GONE);
            trackListingView.currentListMode = TrackListingView.ListMode.SONGS_LIST;

        }
        return trackListingView;
    }

    private TrackListingView albumListingView;
    /**
     * Starts with its own empty list; albumListReady later replaces its trackListings.
     */
    private TrackListingView getAlbumListingView() {
        if (albumListingView == null) {
            albumListingView = new TrackListingView(getContext());
            albumListingView.setDataProvider(new ArrayList<MusicData>());
            albumListingView.setBackgroundColor(viewBackgroundColour);
            albumListingView.setListener(albumListingViewListener);
            albumListingView.currentListMode = TrackListingView.ListMode.ALBUMS_LIST;
        }
        return albumListingView;
    }


    /**
     * Picking an album asks the client to select it by albumId and highlights it. After 250 ms it
     * runs switchListView, which slides the track list in.
     */
    private TrackListingView.Listener albumListingViewListener = new TrackListingView.Listener() {

        @Override
        public void onTrackSelected(int trackIndex) {
            if (albumListingView != null && albumListingView.trackListings != null) {

                MusicData selectedAlbum = albumListingView.trackListings.get(trackIndex);
                MusicPlayerClient client = MusicPlayerClient.get(getContext());
                client.selectAlbumById(selectedAlbum.albumId);
                albumListingView.setPlayingTrack(selectedAlbum);
                handler.postDelayed(switchListingViewRunnable, 250);
            }
        }
    };
    private Runnable switchListingViewRunnable = new Runnable() {
        @Override
        public void run() {
            switchListView();
        }
    };

    /**
     * While true, switchListView returns at once, so a second trigger during a slide starts no
     * second animator; onAnimationEnd clears it.
     */
    protected boolean isAnimating = false;
    /**
     * Both listing views must already exist, since both are dereferenced here. The incoming list
     * is placed one width off-screen: the track list to the right, the album list to the left. It
     * is shown, and then a 250 ms 0-to-1 animation moves both lists.
     */
    protected void switchListView() {
        if (isAnimating)
            return;
        if (listViewMode == ListViewMode.ALBUMLISTING) {
            trackListingView.setX(trackListingView.getWidth());
            trackListingView.setVisibility(View.VISIBLE);
        } else if (listViewMode == ListViewMode.TRACKLISTING) {
            albumListingView.setX(-albumListingView.getWidth());
            albumListingView.setVisibility(View.VISIBLE);
        }

        sideswipe_lists_animator = new ValueAnimator();
        sideswipe_lists_animator.setDuration(250);
        sideswipe_lists_animator.setFloatValues(0, 1);
        sideswipe_lists_animator.setInterpolator(new DecelerateInterpolator());
        sideswipe_lists_animator.addUpdateListener(sideswipeListAnimationListener);
        sideswipe_lists_animator.addListener(animator_listener);
        sideswipe_lists_animator.start();
        isAnimating = true;
    }

    /**
     * Interpolates both lists' x from the mode at the start of the slide. Example with width 400
     * and value 0.5 leaving ALBUMLISTING: the album list is at 0 + (-400 - 0) * 0.5 = -200 and the
     * track list at 400 + (0 - 400) * 0.5 = 200, so both move left together.
     */
    private ValueAnimator.AnimatorUpdateListener sideswipeListAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            float list1_startX;
            float list1_finishX;
            float list2_startX;
            float list2_finishX;
            float list1_newX = 0;
            float list2_newX = 0;

            if (listViewMode == ListViewMode.ALBUMLISTING) {
                list1_startX = 0;
                list1_finishX = -albumListingView.getWidth();
                list1_newX = list1_startX + ((list1_finishX - list1_startX) * value);

                list2_startX = trackListingView.getWidth();
                list2_finishX = 0;
                list2_newX = list2_startX + ((list2_finishX - list2_startX) * value);
            } else if (listViewMode == ListViewMode.TRACKLISTING) {
                list1_startX = -albumListingView.getWidth();
                list1_finishX = 0;
                list1_newX = list1_startX + ((list1_finishX - list1_startX) * value);

                list2_startX =  0;
                list2_finishX = trackListingView.getWidth();
                list2_newX = list2_startX + ((list2_finishX - list2_startX) * value);
            }
            albumListingView.setX(list1_newX);
            trackListingView.setX(list2_newX);
        }
    };

    private Animator.AnimatorListener animator_listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The mode flips only once the slide finishes, and the list that moved off-screen is
            // hidden.
            listViewMode = (listViewMode == ListViewMode.ALBUMLISTING)? ListViewMode.TRACKLISTING: ListViewMode.ALBUMLISTING;
            if (listViewMode == ListViewMode.ALBUMLISTING) {
                trackListingView.setVisibility(View.GONE);
            } else if (listViewMode == ListViewMode.TRACKLISTING) {
                albumListingView.setVisibility(View.GONE);
            }
            isAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Tapping a row plays that index only when the client is not streaming; while streaming, taps
     * do nothing.
     */
    private TrackListingView.Listener trackListingViewListener = new TrackListingView.Listener() {

        @Override
        public void onTrackSelected(int trackIndex) {
            MusicPlayerClient client = MusicPlayerClient.get(getContext());
            if (!client.isStreaming())
                MusicPlayerClient.get().playSong(trackIndex);
        }
    };

    /**
     * Filled by onLayout and reused across passes. onCollapseToggle also edits listingViewRect,
     * and the next onLayout lays out the lists from it.
     */
    protected Rect albumCoversViewRect = new Rect();
    protected Rect listingViewRect = new Rect();
    protected Rect playerControlsRect = new Rect();

    private MusicPlayerClient.Listener musicPlayerListener = new MusicPlayerClient.Listener() {
        @Override
        public void playerStatusChanged(MusicPlayerStatus status) {

            // Marks that at least one real status has arrived.
            statusInitialized = true;
            previousStatus = currentStatus;
            currentStatus = status;

            MusicPlayerClient client = MusicPlayerClient.get();
            // While streaming, the title and artist of the current playlist entry are shown. They
            // fall back to "Currently Playing" and an empty subtitle when the index is outside 0
            // to size-1.
            if (client.isStreaming()) {

                String title = "Currently Playing";
                String album = "";
                if(currentStatus.currentPlayList != null  && currentStatus.currentPlayList.size() > currentStatus.currentMusicIndex && currentStatus.currentMusicIndex > -1){
                    MusicData track = currentStatus.currentPlayList.get(currentStatus.currentMusicIndex);
                    title = track.title;
                    album = track.artist;
                }
                setTrackAndAlbum(title, album);

                // Only the first matching transition runs. A new index other than -1, or paused to
                // playing, fades to the pause button (onResume). Playing to paused, or playing to
                // stopped on the same index, fades to the play button (onPause).
                if (previousStatus.currentMusicIndex != currentStatus.currentMusicIndex && currentStatus.currentMusicIndex != -1) {
                    onResume();
                } else if (previousStatus.playing && currentStatus.paused) {
                    onPause();
                } else if (previousStatus.paused && currentStatus.playing) {
                    onResume();
                } else if (previousStatus.playing && !currentStatus.playing && previousStatus.currentMusicIndex == currentStatus.currentMusicIndex) {
                    onPause();
                }
            }
            else {

                // Same transitions as the streaming path, but a new index also updates the meta
                // text and the highlighted row through setPlayingTrack.
                if (previousStatus.currentMusicIndex != currentStatus.currentMusicIndex && currentStatus.currentMusicIndex != -1) {
                    setPlayingTrack(status.currentMusicIndex);
                    onResume();
                } else if (previousStatus.playing && currentStatus.paused) {
                    onPause();
                } else if (previousStatus.paused && currentStatus.playing) {
                    onResume();
                } else if (previousStatus.playing && !currentStatus.playing && previousStatus.currentMusicIndex == currentStatus.currentMusicIndex) {
                    onPause();
                }
            }
        }

        @Override
        public void playlistChanged(ArrayList<MusicData> playlist) {
            MusicPlayerClient mc = MusicPlayerClient.get();
            if(mc.isStreaming()){
                resetTracks();
                if(trackListingView != null) {
                    trackListingView.onTracksUpdated();
                    trackListingView.setPlayingTrack(mc.getRadioStationIndex());
                }
            }
            else {

                resetTracks();

                if (playlist == null || playlist.size() == 0) {
                    onNoMusicFound();
                }
                else {

                    for (MusicData musicData: playlist) {
                        addTrack(musicData);
                    }

                    if (trackListingView != null) {
                        trackListingView.onTracksUpdated();
                        trackListingView.setPlayingTrack(null);
                    }
                    if (albumListingView != null) {
                        albumListingView.onAlbumUpdated();
                    }
                    setAlbumArt(MusicPlayerClient.get(getContext()).getAlbumArtFile());
                    // setPlayingTrack(0) acts only if entry 0 differs by reference from the view's
                    // current playing track. When it does, it sets the meta title and subtitle
                    // from that entry.
                    setPlayingTrack(0);
                    onMusicFound();
                }

                resetUI();
            }
        }

        // Stopping clears the highlight and fades back to the play button.
        @Override
        public void didStop() {
            resetUI();
        }

        @Override
        public void positionUpdated(int ms) {

            MusicData currentTrack = null;
            if (currentStatus != null && currentStatus.currentPlayList != null  && currentStatus.currentPlayList.size() > currentStatus.currentMusicIndex && currentStatus.currentMusicIndex > -1) {
                currentTrack = currentStatus.currentPlayList.get(currentStatus.currentMusicIndex);
            }

            if (currentTrack != null) {
                // Fraction of the track elapsed: 30000 ms into a 120000 ms track gives 0.25. A
                // zero duration gives Infinity or NaN from float division instead of an exception.
                float progress = ms / (float) currentTrack.duration;
            }
        }
        @Override
        public void albumArtUpdated(Bitmap art) {
            // Both lists get the same bitmap and are repainted. The cover view gets it scaled to
            // the cover view's current height and crossfades to it.
            getTrackListingView().albumCover = art;

            getTrackListingView().invalidate();
            getAlbumListingView().albumCover = art;
            getAlbumListingView().invalidate();

            int coverW = getMusicPlayerCovers().getAlbumArtBitmapView().getWidth();
            int coverH = getMusicPlayerCovers().getAlbumArtBitmapView().getHeight();
            getMusicPlayerCovers().getAlbumArtBitmapView().setNewBitmapAndCrossfade(BitmapUtils.getBitmapScaledToHeight(art, coverH));
        }

        @Override
        public void albumCoverIconsCreated(HashMap<Long, Bitmap> artList) {
            // The same map object is handed to both lists, so both draw from one set of icons.
            getAlbumListingView().albumCoverIconList = artList;
            getTrackListingView().invalidate();
            getTrackListingView().albumCoverIconList = artList;
            getAlbumListingView().invalidate();
        }

        @Override
        public void albumListReady(ArrayList<MusicData> albumlist) {
            // Replaces the album list's data. It highlights the album saved by the last menu
            // press, or the first album, and asks the client for that album's cover art. An empty
            // or null list with nothing saved leaves no highlight.
            getAlbumListingView().trackListings = albumlist;

            if (lastSelectedAlbum != null) {
                getAlbumListingView().setPlayingTrack(lastSelectedAlbum);
                MusicPlayerClient client = MusicPlayerClient.get();
                client.createAlbumCoverArt(lastSelectedAlbum);
            } else {
                if (albumlist != null && albumlist.size() > 0) {
                    getAlbumListingView().setPlayingTrack(albumlist.get(0));
                    MusicPlayerClient client = MusicPlayerClient.get();
                    client.createAlbumCoverArt(albumlist.get(0));
                }
            }
            getAlbumListingView().invalidate();
        }
    };
    protected HashMap<Long, Bitmap> albumCoverIconList = null;

    /**
     * indexOfChild returns -1 for a view that is not a child here, so only a view that is actually
     * attached gets removed.
     */
    protected void removeViewIfAdded(View view) {
        if (view != null && indexOfChild(view) != -1) {
            removeView(view);
        }
    }

    /**
     * Skips views already attached here; adding a view that already has a parent throws
     * IllegalStateException.
     */
    protected void addViewIfRemoved(View view) {
        if (view != null && indexOfChild(view) == -1) {
            addView(view);
        }
    }

    /**
     * Wraps the superclass's hasInitialized; most mutators below do nothing until it returns true.
     */
    protected boolean hasInitLayout() {
        boolean hasLayout = hasInitialized();
        return hasLayout;
    }

    /**
     * Params with zero width or height are skipped, while null params are allowed. Children are
     * added covers, controls, track list, album list, so with index-order drawing the lists draw
     * over the bar, which draws over the covers. Client setup is posted rather than called, so it
     * runs after the current pass.
     */
    protected void updateContentToMatchLayout(GarvivexGridLayout.LayoutParams layoutParams) {

        boolean canUpdate = true;
        if (layoutParams != null && (layoutParams.width == 0 || layoutParams.height == 0)) {
            canUpdate = false;
        }

        if (canUpdate && hasInitLayout()) {

            boolean useCompleteLayout = true;
            if (useCompleteLayout) {
                currentWidgetMode = WidgetMode.SHOWTRACKLISTING;
                addViewIfRemoved(getMusicPlayerCovers());
                addViewIfRemoved(getMusicPlayerControlsView());
                addViewIfRemoved(getTrackListingView());
                addViewIfRemoved(getAlbumListingView());
                requestLayout();
            } else {
                currentWidgetMode = WidgetMode.NOTRACKLISTING;
                addViewIfRemoved(getMusicPlayerCovers());
                addViewIfRemoved(getMusicPlayerControlsView());
                requestLayout();
            }

            configureTrackListingView();
            handler.post(configureMusicClientRunnable);
        }
    }

    /**
     * Works in the area below the title bar. Each rect is refilled when the bounds change or when
     * it is empty.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (hasInitLayout()) {

            int w = right - left;
            int h = bottom - top;

            h -= WidgetLayoutChrome.TITLEBAR_HEIGHT;

            int top_a = WidgetLayoutChrome.TITLEBAR_HEIGHT;
            int bottom_a = top_a + h;

            if(changed || albumCoversViewRect.right-albumCoversViewRect.left <= 0 || albumCoversViewRect.bottom-albumCoversViewRect.top <= 0){
                albumCoversViewRect.left = 0;
                albumCoversViewRect.right = w;
                albumCoversViewRect.top = top_a;
                albumCoversViewRect.bottom = bottom_a;
            }
            if(changed || listingViewRect.right-listingViewRect.left <= 0 || listingViewRect.bottom-listingViewRect.top <= 0){
                listingViewRect.left = 0;
                listingViewRect.right = w;
                listingViewRect.top = top_a;
                listingViewRect.bottom = bottom_a;
            }
            if(changed || playerControlsRect.right-playerControlsRect.left <= 0 || playerControlsRect.bottom-playerControlsRect.top <= 0){
                playerControlsRect.left = 0;
                playerControlsRect.right = w;
                playerControlsRect.top = top_a;
                playerControlsRect.bottom = FOOTER_HEIGHT;
            }

            switch (currentWidgetMode) {
                case SHOWTRACKLISTING: {

                    if(changed)
                    {
                        if ( albumCoverMode == AlbumCoverMode.SHOW_COVERS) {
                            getMusicPlayerCovers().setVisibility(View.VISIBLE);

                            int albumCoverListHeight = Math.round(h*0.5f);
                            // The split is half of bottom_a, measured from the layout's top edge.
                            // Example: height 800, bottom_a 800, so the split is 400: covers run
                            // from the title bar to 400, lists from 400 to 800, and a 120 px bar
                            // sits at 280 to 400.
                            int playerControlsHeight = Math.round(bottom_a*0.5f);

                            albumCoversViewRect.bottom = playerControlsHeight;

                            listingViewRect.top = playerControlsHeight;
                            playerControlsRect.top = albumCoversViewRect.bottom-FOOTER_HEIGHT;
                            playerControlsRect.bottom = albumCoversViewRect.bottom;

                        } else if (albumCoverMode == AlbumCoverMode.COLLAPSED) {
                            // Collapsed: the covers are hidden, the bar fills FOOTER_HEIGHT
                            // directly under the title bar, and the lists take the rest down to
                            // bottom_a.
                            getMusicPlayerCovers().setVisibility(View.GONE);
                            getMusicPlayerControlsView().setY(WidgetLayoutChrome.TITLEBAR_HEIGHT);

                            playerControlsRect.left=0;
                            playerControlsRect.right=w;
                            playerControlsRect.top=top_a;
                            playerControlsRect.bottom=top_a + FOOTER_HEIGHT;

                            listingViewRect.left = 0;
                            listingViewRect.right = w;
                            listingViewRect.top = playerControlsRect.bottom;
                            listingViewRect.bottom = bottom_a;
                        }
                    }

                    // The covers are laid out only when shown. The bar and both lists are laid out
                    // on every pass from the stored rects, so edits made by onCollapseToggle carry
                    // through.
                    if(albumCoverMode == AlbumCoverMode.SHOW_COVERS)
                    {
                        getMusicPlayerCovers().setLayoutParams(new FrameLayout.LayoutParams(albumCoversViewRect.right - albumCoversViewRect.left, FrameLayout.LayoutParams.WRAP_CONTENT));
                        getMusicPlayerCovers().layout(albumCoversViewRect.left, albumCoversViewRect.top, albumCoversViewRect.right, albumCoversViewRect.bottom);
                    }

                    getMusicPlayerControlsView().setLayoutParams(new FrameLayout.LayoutParams(playerControlsRect.width(), playerControlsRect.height()));
                    getMusicPlayerControlsView().layout(playerControlsRect.left,playerControlsRect.top,playerControlsRect.right,playerControlsRect.bottom);

                    // This is the view which shows the actual list of songs
                    getTrackListingView().setLayoutParams(new FrameLayout.LayoutParams(listingViewRect.right - listingViewRect.left, FrameLayout.LayoutParams.WRAP_CONTENT));
                    getTrackListingView().layout(listingViewRect.left,listingViewRect.top,listingViewRect.right,listingViewRect.bottom);

                    getAlbumListingView().setLayoutParams(new FrameLayout.LayoutParams(listingViewRect.right - listingViewRect.left, FrameLayout.LayoutParams.WRAP_CONTENT));
                    getAlbumListingView().layout(listingViewRect.left,listingViewRect.top,listingViewRect.right,listingViewRect.bottom);
                }
                break;
                default:break;
            }
        }
    }

    /**
     * Null values become empty strings. Both values are stored uppercase and pushed to the covers'
     * meta view.
     */
    public void setDetails(String title, String subtitle) {

        if (subtitle == null) subtitle = "";
        if (title == null) title = "";

        itemTitle = title.toUpperCase();
        itemSubtitle = subtitle.toUpperCase();

        getMusicPlayerCovers().getAlbumMetaView().setTitle(itemTitle);
        getMusicPlayerCovers().getAlbumMetaView().setSubtitle(itemSubtitle);
    }

    @Override
    public void setTitle(String value) {
        itemTitle = (value == null ? "" : value).toUpperCase();
        getMusicPlayerCovers().getAlbumMetaView().setTitle(itemTitle);
    }

    public void setSubtitle(String value) {
        itemSubtitle = (value == null ? "" : value).toUpperCase();
        getMusicPlayerCovers().getAlbumMetaView().setSubtitle(itemSubtitle);
    }

    /**
     * Built on first use, with this layout as its listener and a height of FOOTER_HEIGHT.
     */
    private MusicPlayerView getMusicPlayerControlsView()
    {
        if (musicPlayerView == null) {
            musicPlayerView = new MusicPlayerView(getContext());
            musicPlayerView.setListener(this);
            musicPlayerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FOOTER_HEIGHT));
        }

        return musicPlayerView;
    }

    @Override
    protected void onPrepareRemoveFromDashboard() {
        // Playback is stopped before the superclass prepares the widget's removal.
        MusicPlayerClient client = MusicPlayerClient.get();
        client.stopMusic();
        super.onPrepareRemoveFromDashboard();
    }

    private Runnable fadeInOutArtRunnable = new Runnable() {
        @Override
        public void run() {
            fade_animator.start();
        }
    };

    private Runnable moveMusicPlayerViewRunnable = new Runnable() {
        @Override
        public void run() {
            move_player_animator.start();
        }
    };
    private Runnable moveListsRunnable = new Runnable() {
        @Override
        public void run() {
            move_lists_animator.start();
        }
    };

    private ValueAnimator fade_animator;
    private ValueAnimator move_lists_animator;
    private ValueAnimator move_player_animator;

    /**
     * Refreshes and unhighlights the track list, fades to the play button, and cancels any pending
     * client retry.
     */
    private void resetUI() {

        if (trackListingView != null) {
            trackListingView.onTracksUpdated();
            trackListingView.setPlayingTrack(null);
        }
        onPause();

        if (handler != null)
            handler.removeCallbacks(configureMusicClientRunnable);
    }

    /**
     * Before the layout is initialised, tracks are dropped, not queued.
     */
    public void addTrack(MusicData musicData) {
        if (hasInitLayout())
            tracks.add(musicData);
    }

    /**
     * An index outside 0 to size-1 is ignored.
     */
    public void setPlayingTrack(int index) {
        if (hasInitLayout() && index >= 0 && index < tracks.size()) {
            setPlayingTrack(tracks.get(index));
        }
    }

    /**
     * Compares by reference with the current playing track. The track, its title and its album
     * must all be non-null, since all three are dereferenced.
     */
    public void setPlayingTrack(MusicData track) {
        if (hasInitLayout() && getPlayingTrack() != track) {

            setDetails(track.title.toUpperCase(), track.album.toUpperCase());

            if (trackListingView != null) {
                trackListingView.setPlayingTrack(track);
            }
        }
    }

    /**
     * Both strings must be non-null; they are uppercased before display.
     */
    private void setTrackAndAlbum(String track, String album) {

        if (getMusicPlayerCovers().getAlbumMetaView() != null)
            getMusicPlayerCovers().getAlbumMetaView().setTitle(track.toUpperCase());

        if (getMusicPlayerCovers().getAlbumMetaView() != null)
            getMusicPlayerCovers().getAlbumMetaView().setSubtitle(album.toUpperCase());
    }

    public void setAlbumArt(File file) {
        if (hasInitLayout() && file != null) {
            if (albumArtBitmapView != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // The decoded file is rendered into a square of side 2 * ALBUM_ART_RADIUS_LARGE;
                // at a density of 2, 300 dip gives 600 px and a 1200 x 1200 rect.
                Bitmap art = MusicArtGenerator.generateStandardAlbumArt(bitmap, new Rect(0, 0, ALBUM_ART_RADIUS_LARGE * 2, ALBUM_ART_RADIUS_LARGE * 2));
                albumArtBitmapView.setImageBitmap(art);
                albumArtBitmapView.invalidate();
            }
        }
    }

    public void resetTracks() {
        // Clears the list in place, so the track list view, which shares it, sees the change.
        if (hasInitLayout() && tracks != null)
            tracks.clear();
    }

    /**
     * Returns null when the track list view has not been created.
     */
    public MusicData getPlayingTrack() {
        MusicData playingTrack =  null;
        if (trackListingView != null)
            playingTrack = trackListingView.getPlayingTrack();

        return playingTrack;
    }

    /**
     * Sets the number and duration columns by mode. Modes without a case, including
     * SHOWTRACKLISTING and NOTRACKLISTING, leave the view's settings as they are.
     */
    private void configureTrackListingView() {
        if (trackListingView != null) {
            switch(currentWidgetMode) {
                case THREE_BY_THREE:
                case THREE_BY_TWO:
                case TWO_BY_TWO:
                case TWO_BY_THREE: {
                    trackListingView.showNumbers(true);
                    trackListingView.showDuration(true);
                }
                break;

                case THREE_BY_ONE: {
                    trackListingView.showNumbers(false);
                    trackListingView.showDuration(true);
                }
                break;

                case ONE_BY_THREE:
                {
                    trackListingView.showNumbers(false);
                    trackListingView.showDuration(false);
                }
                break;
                default:
                    break;
            }
        }
    }

    // Handling the buttons
    @Override
    public void onPlayPause() {
        // Paused resumes, playing pauses, and any other state, or no status, starts playback. The
        // move to the track list runs whether or not the layout is initialised.
        if (hasInitLayout()) {
            MusicPlayerClient client = MusicPlayerClient.get();
            if (client != null) {
                if (currentStatus != null) {
                    if (currentStatus.paused)
                        client.resumeSong();
                    else if (currentStatus.playing)
                        client.pauseSong();
                    else
                        client.playSong();
                } else {
                    client.playSong();
                }
            }
        }
        gotoView(ListViewMode.TRACKLISTING);
    }

    /**
     * Cancels any running crossfade and fades from the play button's current alpha toward 0. An
     * interrupted fade therefore continues from where it stopped, without a jump.
     */
    public void onResume() {
        if (hasInitLayout()) {
            playPauseAnimator.cancel();
            playPauseAnimator.setFloatValues(getMusicPlayerControlsView().getPlayButton().getAlpha(), 0);
            playPauseAnimator.start();
        }
    }

    @Override
    public void onPause() {
        // Mirror of onResume: fades the play button's alpha toward 1 from wherever it is now.
        if (hasInitLayout()) {
            playPauseAnimator.cancel();
            playPauseAnimator.setFloatValues(getMusicPlayerControlsView().getPlayButton().getAlpha(), 1);
            playPauseAnimator.start();
        }
    }

    @Override
    public void onBack() {
        // Toggles between the album and track lists, subject to the isAnimating guard.
        if (hasInitLayout()) {
            switchListView();
        }
    }

    @Override
    public void onPrevious() {
        // While streaming, interim meta text is shown until the next status arrives; the view then
        // moves to the track list.
        if (hasInitLayout()) {
            if (MusicPlayerClient.get().isStreaming())
                setTrackAndAlbum("Please wait", "Connectiong");
            MusicPlayerClient.get().skipBack();
            gotoView(ListViewMode.TRACKLISTING);
        }
    }

    @Override
    public void onNext() {
        // Same flow as onPrevious, but it skips forward.
        if (hasInitLayout()) {
            if (MusicPlayerClient.get().isStreaming())
                setTrackAndAlbum("Please wait", "Connecting");
            MusicPlayerClient.get().skipForward();
            gotoView(ListViewMode.TRACKLISTING);
        }
    }

    public void onShuffle() {
    }

    public void onRepeat() {
    }

    public void onNoMusicFound() {
        hasPlaylist(false);
    }

    public void onMusicFound() {
        hasPlaylist(true);
    }

    /**
     * With no music, the meta view shows "Music not found". Two placeholder rows are added when
     * the track list exists, and only if the layout is initialised. With music, the subtitle is
     * cleared. The play, previous and next buttons are enabled exactly when music exists.
     */
    private void hasPlaylist(boolean has) {

        if (!has) {
            if (getMusicPlayerCovers().getAlbumMetaView() != null) {
                getMusicPlayerCovers().getAlbumMetaView().setTitle("Music not found");

                if (layoutParams != null && layoutParams.width > 2) {
                    getMusicPlayerCovers().getAlbumMetaView().setSubtitle("Add Music");
                } else {
                    getMusicPlayerCovers().getAlbumMetaView().setSubtitle("Add Music");
                }
            }

            if (trackListingView != null) {
                MusicData noMusic = new MusicData();
                noMusic.title = "Music not found";
                addTrack(noMusic);

                MusicData addMusic = new MusicData();
                addMusic.title = "Add Music";
                addTrack(addMusic);
            }
        } else {

            if (getMusicPlayerCovers().getAlbumMetaView() != null) {
                getMusicPlayerCovers().getAlbumMetaView().setSubtitle("");
            }
        }

        if (getMusicPlayerControlsView().getPlayButton() != null)
            getMusicPlayerControlsView().getPlayButton().setEnabled(has);

        if (getMusicPlayerControlsView().getPreviousButton() != null)
            getMusicPlayerControlsView().getPreviousButton().setEnabled(has);

        if (getMusicPlayerControlsView().getNextButton() != null)
            getMusicPlayerControlsView().getNextButton().setEnabled(has);
    }

    /**
     * Collapsed puts the bar under the title bar and the lists below it. Expanded puts the bar
     * over the bottom FOOTER_HEIGHT of the covers and the lists at the covers' bottom, which is 0
     * if the covers were never laid out. Cover alpha jumps straight to 0 or 1, and the stored mode
     * steers the next onLayout.
     */
    @Override
    public void onCollapseToggle(boolean collapsed) {

        int oldPlayerTop = getMusicPlayerControlsView().getTop();
        int newPlayerTop = WidgetLayoutChrome.TITLEBAR_HEIGHT;
        int newListingsTop = WidgetLayoutChrome.TITLEBAR_HEIGHT + FOOTER_HEIGHT;
        if (collapsed) {
            getMusicPlayerCovers().setVisibility(View.GONE);
            newPlayerTop = WidgetLayoutChrome.TITLEBAR_HEIGHT;
            newListingsTop = WidgetLayoutChrome.TITLEBAR_HEIGHT + FOOTER_HEIGHT;
        } else {
            getMusicPlayerCovers().setVisibility(View.VISIBLE);
            newPlayerTop = getMusicPlayerCovers().getBottom() - FOOTER_HEIGHT;
            newListingsTop = getMusicPlayerCovers().getBottom();
        }

        float preLayoutPlayerY = albumCoversViewRect.top;
        float preLayoutListingY = listingViewRect.top;
        Log.d("LISTLAYOUT", "PRELAYOUT preLayoutPlayerY: " + Float.toString(preLayoutPlayerY) + " preLayoutListingY: " + Float.toString(preLayoutListingY));

        listingViewRect.top=newListingsTop;
        getTrackListingView().setLayoutParams(new FrameLayout.LayoutParams(listingViewRect.right - listingViewRect.left, listingViewRect.bottom-listingViewRect.top));
        getTrackListingView().layout(listingViewRect.left,listingViewRect.top,listingViewRect.right,listingViewRect.bottom);

        getAlbumListingView().setLayoutParams(new FrameLayout.LayoutParams(listingViewRect.right - listingViewRect.left, listingViewRect.bottom-listingViewRect.top));
        getAlbumListingView().layout(listingViewRect.left,listingViewRect.top,listingViewRect.right,listingViewRect.bottom);

        float coverAlpha = (collapsed ? 0 : 1);
        getMusicPlayerCovers().getAlbumArtBitmapView().setAlpha(coverAlpha);
        getMusicPlayerCovers().getAlbumMetaBg().setAlpha(coverAlpha);
        getMusicPlayerCovers().getAlbumMetaView().setAlpha(coverAlpha);

        getMusicPlayerControlsView().setY(newPlayerTop);
        getTrackListingView().setY(newListingsTop);
        getAlbumListingView().setY(newListingsTop);

        albumCoverMode = collapsed ? AlbumCoverMode.COLLAPSED : AlbumCoverMode.SHOW_COVERS;
    }

    /**
     * Applies the animated value as the alpha of the cover art, its meta background and its meta
     * text.
     */
    private ValueAnimator.AnimatorUpdateListener fadeOutAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            Float value = (Float) animation.getAnimatedValue();
            float alpha = value;

            getMusicPlayerCovers().getAlbumArtBitmapView().setAlpha(alpha);
            getMusicPlayerCovers().getAlbumMetaBg().setAlpha(alpha);
            getMusicPlayerCovers().getAlbumMetaView().setAlpha(alpha);
        }
    };

    /**
     * Applies the animated value as the control bar's y position.
     */
    private ValueAnimator.AnimatorUpdateListener moveListAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            float top = value;
            getMusicPlayerControlsView().setY(top);
        }
    };

    /**
     * Applies the animated value as the y position of both lists.
     */
    private ValueAnimator.AnimatorUpdateListener moveMusicPlayerAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            float top = value;
            getTrackListingView().setY(top);
            getAlbumListingView().setY(top);
        }
    };

    // Store our own reference to the menu buttons in order to set them check state.
    protected ArrayList<WidgetLayoutMenuButton> musicMenuItems = null;

    /**
     * Built once from a copy of the superclass buttons. The casts hold because createMenuButton
     * returns the music button type for these three IDs. Albums starts checked, matching the
     * initial ALBUMLISTING mode.
     */
    @Override
    public ArrayList<WidgetLayoutMenuButton> getWidgetMenuButtons() {
        if (musicMenuItems == null) {
            musicMenuItems = new ArrayList<WidgetLayoutMenuButton>(super.getWidgetMenuButtons());

            MusicWidgetLayoutMenuButton artistsMenuItem = (MusicWidgetLayoutMenuButton) createMenuButton(Resources.getString(R.string.music_widget_artists), R.drawable.music_artists_normal, ARTIST_ID);
            MusicWidgetLayoutMenuButton albumsMenuItem = (MusicWidgetLayoutMenuButton) createMenuButton(Resources.getString(R.string.music_widget_albums), R.drawable.music_albums_normal, ALBUMS_ID);
            MusicWidgetLayoutMenuButton shuffleMenuItem = (MusicWidgetLayoutMenuButton) createMenuButton(Resources.getString(R.string.music_widget_shuffle), R.drawable.music_shuffle_normal, SHUFFLE_ID);
            albumsMenuItem.setChecked(true);

            // Inserting at 0 leaves albums first, then artists, then shuffle, then the inherited
            // buttons. The list is built once and cached.
            musicMenuItems.add(0, shuffleMenuItem);
            musicMenuItems.add(0, artistsMenuItem);
            musicMenuItems.add(0, albumsMenuItem);
        }

        return musicMenuItems;
    }
    /**
     * Saved before each menu action so albumListReady can highlight the same album after the list
     * is rebuilt.
     */
    MusicData lastSelectedAlbum = null;

    @Override
    public void onWidgetButtonSelected(WidgetLayoutMenuButton widgetButton) {

        if (widgetButton != null) {

            MusicPlayerClient client = MusicPlayerClient.get(getContext());
            // The album list view must exist here, even for buttons that go to the superclass.
            lastSelectedAlbum = albumListingView.getPlayingTrack();

            switch (widgetButton.getId()) {

                case ALBUMS_ID:
                    setCheckedStates(ALBUMS_ID);
                    client.createAlbumsList(true);
                    gotoView(ListViewMode.ALBUMLISTING);
                    break;
                case SHUFFLE_ID:
                    setCheckedStates(SHUFFLE_ID);
                    client.shuffleAllContent();
                    gotoView(ListViewMode.TRACKLISTING);
                    break;
                case ARTIST_ID:
                    setCheckedStates(ARTIST_ID);
                    client.createAlbumsList(false);
                    gotoView(ListViewMode.ALBUMLISTING);
                    break;
                default:
                    super.onWidgetButtonSelected(widgetButton);
                    break;
            }
        }
    }

    /**
     * Checks only the button with the given ID and unchecks the rest; getWidgetMenuButtons must
     * have built the list first.
     */
    protected void setCheckedStates(int selectedButtonId) {
        for (WidgetLayoutMenuButton button: musicMenuItems) {
            button.setChecked(selectedButtonId == button.getId());
        }
    }

    /**
     * switchListView toggles the mode, so it is called only when the target differs; during a
     * slide the guard ignores it.
     */
    protected void gotoView(ListViewMode listViewMode) {
        if (this.listViewMode != listViewMode)
            switchListView();
    }

    /**
     * Music IDs get a MusicWidgetLayoutMenuButton sized from the chrome's title bar padding, icon
     * size and text size; every other ID uses the superclass button.
     */
    @Override
    protected WidgetLayoutMenuButton createMenuButton(String title, Object icon, int id) {

        WidgetLayoutMenuButton menuButton = null;

        switch (id) {
            case SHUFFLE_ID:
            case ALBUMS_ID:
            case ARTIST_ID: {
                menuButton = new MusicWidgetLayoutMenuButton(getContext(), title, icon);
                menuButton.setId(id);
                ((MusicWidgetLayoutMenuButton)menuButton).setHorizontalPadding(chromeContainer.getTitleBarHorizontalPadding());
                ((MusicWidgetLayoutMenuButton)menuButton).setIconSize(chromeContainer.getTitleBarIconSize());
                ((MusicWidgetLayoutMenuButton)menuButton).setTextSize(chromeContainer.getTitleBarTextSize());
            }
            break;
            default:
                menuButton = super.createMenuButton(title, icon, id);
                break;
        }

        return menuButton;
    }

}
