/*
 * Draws a scrollable list of tracks straight onto a canvas, as song rows or as album rows, and
 * reports taps through a Listener. Callers hand in the list with setDataProvider, then call
 * onTracksUpdated or onAlbumUpdated. Those rebuild the shortened title and artist lists and the
 * scroll limits from the current width and height. A GarvivexViewScroller handles the scroll
 * physics: touch Y is fed to it as X, and each position it reports becomes currentSongsTop, the
 * offset onDraw starts drawing rows from. Drawing, the tap hit test, the scroll limits and the
 * auto-scroll in setPlayingTrack all step through rows of line height plus TRACK_ITEM_HEIGHT plus
 * SPACE_BETWEEN_TRACKS.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.services.music.MusicData;
import com.garvivex.android.view.GarvivexViewScroller;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackListingView extends View
{
    /**
     * SONGS_LIST rows show the shortened title, the playing indicator and the duration;
     * ALBUMS_LIST rows show album name and artist in two columns, with no indicator or duration.
     */
    public enum ListMode
    {
        SONGS_LIST, ALBUMS_LIST;
    }

    public static final float FADING_EDGE_LENGTH_DIP = 1f;

    public static final float TEXT_SIZE_DIP = 18f;
    public static final int TRACK_ITEM_HEIGHT_DIP = 50;
    public static final int SPACE_BETWEEN_TRACKS_DIP = 0;
    public static final int PLAYING_INDICATOR_HEIGHT_DIP = 18;
    public static final int PADDING_DIP = 20;

    public static final float TOUCH_TRACK_THRESHOLD_DIP = 10f;

    /**
     * Pixel forms of the dip constants, computed once when the class is initialised through
     * ChameleonActivity's conversion helpers.
     */
    public static final float TOUCH_TRACK_THRESHOLD = ChameleonActivity.convertFromDipToPixels(TOUCH_TRACK_THRESHOLD_DIP);
    public static final float FADING_EDGE_LENGTH = ChameleonActivity.convertFromDipToPixels(FADING_EDGE_LENGTH_DIP);
    public static final float TEXT_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(TEXT_SIZE_DIP);

    public static final int TRACK_ITEM_HEIGHT = ChameleonActivity.convertFromDipToPixels(TRACK_ITEM_HEIGHT_DIP);
    public static final int SPACE_BETWEEN_TRACKS = ChameleonActivity.convertFromDipToPixels(SPACE_BETWEEN_TRACKS_DIP);
    public static final int PLAYING_INDICATOR_HEIGHT = ChameleonActivity.convertFromDipToPixels(PLAYING_INDICATOR_HEIGHT_DIP);
    public static final int PADDING = ChameleonActivity.convertFromDipToPixels(PADDING_DIP);

    /**
     * Appended to titles and artists that are trimmed to fit; its width is measured with the
     * regular paint on each trimming step.
     */
    public static String ellipsis = "...";

    /**
     * Shared by every instance: built by the first init and reused afterwards, and its width is
     * also taken off the space left for text.
     */
    public static Bitmap isPlayingIndicatorBitmap = null;

    /**
     * Rows to draw, held as given to setDataProvider; drawing, touch and updateScroller read it
     * without a null check, so it must be set before those run.
     */
    public ArrayList<MusicData> trackListings;

    /**
     * Titles shortened to fit, one per entry of trackListings at the same index; onDraw reads it
     * by row index in song mode.
     */
    public ArrayList<String> trackTitles;

    /**
     * Shortened artist names; entries with a null artist are left out, so indices line up with
     * trackListings only when every artist is set.
     */
    public ArrayList<String> artistList;

    private Paint inactiveSongPaint;
    private Paint activeSongPaint;
    private Paint linePaint;

    private Paint paint;
    private RectF saveRect;
    private PorterDuffXfermode mode;

    private GarvivexViewScroller scroller;
    /**
     * Vertical offset of the first row: 0 at the top and negative once scrolled down, driven by
     * the scroller's x position.
     */
    private float currentSongsTop = 0.0f;

    private PointF firstTouchPoint;
    /**
     * Index of the highlighted row in trackListings, or -1 for none.
     */
    private int playingTrackIndex = -1;

    private boolean shouldShowNumbers = false;
    private boolean shouldShowDuration = false;

    public ListMode currentListMode = ListMode.SONGS_LIST;
    public Bitmap albumCover;
    /**
     * Covers keyed by MusicData.albumId; when null no icons are drawn, but each row still reserves
     * the icon space.
     */
    public HashMap<Long, Bitmap> albumCoverIconList = null;

    /**
     * Receives the index in trackListings of a row chosen by a tap.
     */
    public interface Listener
    {
        public void onTrackSelected(int trackIndex);
    }

    private Listener listener;

    public TrackListingView(Context context)
    {
        super(context);
        firstTouchPoint = new PointF();
        init();
    }

    public void setListener(Listener value)
    {
        this.listener = value;
    }

    private void dispatchOnTrackSelected(int trackIndex)
    {
        // Does nothing until a listener is set, and again after destroy clears it.
        if (listener != null) listener.onTrackSelected(trackIndex);
    }

    @SuppressWarnings({"deprecation"})
    private void init()
    {
        saveRect = new RectF();
        mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        trackTitles = new ArrayList<String>();
        artistList = new ArrayList<String>();

        // The indicator bitmap is static, so it is scaled and filtered only for the first instance
        // built.
        if (isPlayingIndicatorBitmap == null)
        {
            //Resize indicator
            Bitmap tempIndicatorBitmap = com.garvivex.android.utils.BitmapUtils.getBitmapScaledToHeight(com.garvivex.android.chameleon.Resources.getBitmap(R.drawable.music_indicator_playing), PLAYING_INDICATOR_HEIGHT);

            //Colourise indicator
            Bitmap indicatorBitmap = Bitmap.createBitmap(tempIndicatorBitmap.getWidth(), tempIndicatorBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The scaled indicator is drawn through a LightingColorFilter into a new ARGB_8888
            // bitmap, and a copy of that result goes into the static field.
            Canvas tempCanvas = new Canvas(indicatorBitmap);
            Paint colourizedBitmapPaint = new Paint();
            colourizedBitmapPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 1));
            tempCanvas.drawBitmap(tempIndicatorBitmap, 0.0f, 0.0f, colourizedBitmapPaint);

            isPlayingIndicatorBitmap = Bitmap.createBitmap(indicatorBitmap);
        }

        inactiveSongPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactiveSongPaint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));
        // Inactive rows use regular type at partial alpha and the playing row bold full white;
        // both share TEXT_SIZE so rows line up.
        inactiveSongPaint.setColor(0xAAFFFFFF);
        inactiveSongPaint.setTextSize(TEXT_SIZE);

        activeSongPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeSongPaint.setTypeface(Typefaces.get("roboto/roboto-bold.ttf", getContext()));
        activeSongPaint.setColor(0xFFFFFFFF);
        activeSongPaint.setTextSize(TEXT_SIZE);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Faint separator drawn above each row.
        linePaint.setColor(0x33FFFFFF);

        scroller = new GarvivexViewScroller();
        scroller.setContext(getContext());
        // Only the scroller's horizontal axis is enabled; onTouchEvent passes the touch Y as X, so
        // horizontal scrolling in the scroller becomes vertical scrolling here.
        scroller.setScrollingDirections(true, false);
        scroller.setListener(new GarvivexViewScroller.Listener()
        {
            @Override
            public void onScrollPositionUpdated(float x, float y)
            {
                // The scroller's x is the list offset; invalidate redraws at the new position.
                currentSongsTop = x;
                invalidate();
            }

            @Override
            public void onScrollPositionFinal()
            {

            }

            @Override
            public void onScrollStarted()
            {

            }

            @Override
            public void onScrollCancelled()
            {

            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Trimming widths and scroll limits both depend on the view size, so they are rebuilt only
        // when the bounds change.
        if (changed)
        {
            updateScroller();
            updateTrackTitles();
            updateArtistsName();
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        float currentY = currentSongsTop;
        float width = canvas.getWidth();
        float height = canvas.getHeight();

        // saveRect keeps left and top at 0, so both layers cover the whole canvas.
        saveRect.right = width;
        saveRect.bottom = height;

        int[] colours = {0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000};
        // Each fade grows with how far the list is from that end, reaching full FADING_EDGE_LENGTH
        // once it is at least that far; at the top the distance is -currentSongsTop, at the bottom
        // the gap between the last row's bottom and the view's bottom. Example: FADING_EDGE_LENGTH
        // 3px and currentSongsTop -1.5 give amount 0.5, length 1.5, and on a 500px view a top stop
        // at 0.003.
        float topFadingEdgeAmount = Math.min(1.0f, Math.abs(currentSongsTop / FADING_EDGE_LENGTH));
        float topFadingEdgeLength = FADING_EDGE_LENGTH * topFadingEdgeAmount;
        float topFadingEdgePercent = topFadingEdgeLength / (float) getHeight();
        float bottomFadingEdgeAmount = Math.min(1.0f, Math.abs(currentSongsTop + getHeightOfTracks() - getHeight()) / FADING_EDGE_LENGTH);
        float bottomFadingEdgeLength = FADING_EDGE_LENGTH * bottomFadingEdgeAmount;
        float bottomFadingEdgePercent = bottomFadingEdgeLength / (float) getHeight();
        // Stops run transparent at the very top, opaque from the end of the top fade to the start
        // of the bottom fade, and transparent at the bottom; the gradient becomes the alpha mask
        // below.
        float[] positions = {0.0f, topFadingEdgePercent, 1.0f - bottomFadingEdgePercent, 1.0f};
        LinearGradient gradient = new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(), colours, positions, Shader.TileMode.CLAMP);
        paint.setShader(gradient);

        // The first layer collects all row drawing so the mask can be applied to it as a whole.
        canvas.saveLayer(saveRect, null, Canvas.ALL_SAVE_FLAG);

        Paint paintToUse;
        MusicData track;
        // Half a row height, added to each text y to push the text toward the middle of the row.
        int verticalOffset = Math.round((float) TRACK_ITEM_HEIGHT * 0.5f);

        // The album-mode artist column starts after the widest album name.
        ArrayList<String> albumNames = new ArrayList<String>();
        for (MusicData albumTrack : trackListings) if (albumTrack.album != null) albumNames.add(albumTrack.album);
        // Measured in bold across every row with an album and recomputed on each draw; rows with a
        // null album are left out.
        int longestAlbumName = getLongestNameSize(albumNames);

        for (int i = 0; i < trackListings.size(); i++)
        {
            // Only the playing row is drawn in bold.
            if (i == playingTrackIndex) paintToUse = activeSongPaint;
            else paintToUse = inactiveSongPaint;

            track = trackListings.get(i);
            float currentX = 0;
            // drawY is the y that TextPaintUtils aligns to the row top; each drawText adds
            // verticalOffset to it.
            float drawY = com.garvivex.android.utils.TextPaintUtils.getAlignTop(paintToUse, currentY);
            // Separator across the full width at the row top.
            canvas.drawLine(currentX, currentY, currentX + width, currentY, linePaint);

            if (shouldShowNumbers)
            {
                canvas.drawText(String.valueOf(i + 1), currentX + PADDING, verticalOffset + drawY, paintToUse);
                // Numbers are 1-based, and the column is as wide as "99" in bold, whatever the row
                // count.
                currentX += getNumberWidth();
            }

            //Setup albumCoverIconList rect
            int rectSize = Math.round(com.garvivex.android.utils.TextPaintUtils.getLineHeight(paintToUse) + TRACK_ITEM_HEIGHT);
            // The icon square's side is the row's line height plus TRACK_ITEM_HEIGHT, the row
            // height without spacing, placed at the row's top-left after any number column.
            Rect iconArea = new Rect();
            iconArea.left = Math.round(currentX);
            iconArea.top = Math.round(currentY);
            iconArea.right = iconArea.left + rectSize;
            iconArea.bottom = iconArea.top + rectSize;

            if (currentListMode == ListMode.ALBUMS_LIST)
            {
                if (albumCoverIconList != null)
                {
                    // The cover is scaled to the square's height on every draw and drawn only when
                    // the scaled bitmap is not null.
                    Bitmap scaledCover = com.garvivex.android.utils.BitmapUtils.getBitmapScaledToHeight(albumCoverIconList.get(trackListings.get(i).albumId), iconArea.height());
                    if (scaledCover != null) canvas.drawBitmap(scaledCover, iconArea.left, iconArea.top, null);
                }
                // The icon width is skipped even when no cover was drawn, so the text columns stay
                // aligned.
                currentX += rectSize;

                // Any exception while drawing this row's text is printed and the rest of its text
                // skipped; the loop goes on with the next row.
                try
                {
                    String albumNameText = trackListings.get(i).album;
                    String artistNameText = trackListings.get(i).artist;

                    canvas.drawText(albumNameText, currentX + PADDING, verticalOffset + drawY, paintToUse);
                    // Moves to the shared artist column: PADDING plus the widest album name past
                    // where the album text started.
                    currentX += PADDING + longestAlbumName;

                    canvas.drawText(artistNameText, currentX + PADDING, verticalOffset + drawY, paintToUse);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else
            {
                if (albumCoverIconList != null)
                {
                    Bitmap scaledCover = com.garvivex.android.utils.BitmapUtils.getBitmapScaledToHeight(albumCoverIconList.get(trackListings.get(i).albumId), iconArea.height());
                    if (scaledCover != null) canvas.drawBitmap(scaledCover, iconArea.left, iconArea.top, null);
                }
                currentX += rectSize;

                try
                {
                    // trackTitles needs an entry at this index; if it has not been rebuilt since
                    // the list changed, the lookup throws, is caught below, and the row gets no
                    // title.
                    String songText = trackTitles.get(i);
                    canvas.drawText(songText, currentX + PADDING, verticalOffset + drawY, paintToUse);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }


            if (currentListMode == ListMode.SONGS_LIST)
            {
                if (i == playingTrackIndex)
                {
                    // Row top plus half a row height, plus the regular descent and half the text
                    // height, minus half the bitmap height, so the indicator's middle sits at the
                    // text's middle.
                    float bitmapY = verticalOffset + currentY + inactiveSongPaint.descent() * 1.0f + com.garvivex.android.utils.TextPaintUtils.getTextHeight(paintToUse) * 0.5f - isPlayingIndicatorBitmap.getHeight() * 0.5f;
                    // Right-aligned PADDING from the edge, moved left by the duration column
                    // whenever this row will show a duration.
                    float bitmapX = getWidth() - PADDING - (shouldShowDuration && track.duration > 0 ? getDurationWidth() : 0) - isPlayingIndicatorBitmap.getWidth();
                    canvas.drawBitmap(isPlayingIndicatorBitmap, bitmapX, bitmapY, null);
                }

                if (shouldShowDuration && track.duration > 0)
                {
                    String duration = com.garvivex.android.utils.MusicUtils.parseTime(track.duration);
                    // The duration is right-aligned flush to the canvas edge, without PADDING.
                    currentX = canvas.getWidth() - paintToUse.measureText(duration);
                    canvas.drawText(duration, currentX, verticalOffset + drawY, paintToUse);
                }
            }

            // Advances by this row's height, using the line height of the paint chosen for this
            // row.
            currentY += com.garvivex.android.utils.TextPaintUtils.getLineHeight(paintToUse) + SPACE_BETWEEN_TRACKS + TRACK_ITEM_HEIGHT;
        }

        // The second layer is given DST_IN, and the mode is then cleared so the mask rectangle
        // paints normally inside it. Restoring that layer merges it with DST_IN, keeping the row
        // pixels scaled by the mask's alpha, and the second restore puts the faded list onto the
        // view.
        paint.setXfermode(mode);
        canvas.saveLayer(saveRect, paint, Canvas.ALL_SAVE_FLAG);
        paint.setXfermode(null);

        canvas.drawRect(0, 0, width, height, paint);

        canvas.restore();
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Syncs the scroller to the current offset before a new gesture so it starts from
                // where the list is.
                scroller.setCurrentPositions(currentSongsTop, 0);
                firstTouchPoint.x = event.getX();
                firstTouchPoint.y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A press and release less than TOUCH_TRACK_THRESHOLD apart in straight-line
                // distance counts as a tap rather than a drag.
                float distance = (float) Math.sqrt(Math.pow(this.firstTouchPoint.x - event.getX(), 2) + Math.pow(this.firstTouchPoint.y - event.getY(), 2));
                if (distance < TOUCH_TRACK_THRESHOLD)
                {
                    // Picks the row whose centre is nearest the tap's Y, with centres at the row
                    // top plus half of TRACK_ITEM_HEIGHT plus text height, stepped by the regular
                    // paint's row height. Example: TRACK_ITEM_HEIGHT 150, text height 40, step 210
                    // and offset 0 give centres 95, 305 and 515; a tap at y 320 is 225, 15 and 195
                    // away, so index 1 is reported. With an empty list index 0 is dispatched.
                    int touchedIndex = 0;
                    float touchedIndexDistance = Float.MAX_VALUE;
                    float currentY = currentSongsTop;
                    for (int i = 0; i < trackListings.size(); i++)
                    {
                        distance = Math.abs(event.getY() - (currentY + (TRACK_ITEM_HEIGHT + com.garvivex.android.utils.TextPaintUtils.getTextHeight(inactiveSongPaint)) * 0.5f));
                        Log.d("DISTANCE", trackListings.get(i).title + ": " + distance);
                        if (distance < touchedIndexDistance)
                        {
                            touchedIndex = i;
                            touchedIndexDistance = distance;
                        }
                        currentY += com.garvivex.android.utils.TextPaintUtils.getLineHeight(inactiveSongPaint) + SPACE_BETWEEN_TRACKS + TRACK_ITEM_HEIGHT;
                    }

                    dispatchOnTrackSelected(touchedIndex);
                }
                break;
        }

        // Every event, tap or not, also goes to the scroller as a copy with Y moved into X and Y
        // set to 0; the copy is recycled because obtain hands out a pooled event.
        MotionEvent event2 = MotionEvent.obtain(event);
        float x = event.getY();
        event2.setLocation(x, 0);
        scroller.onTouchEvent(event2);
        event2.recycle();

        // Always consumes the event so the view keeps getting the rest of the gesture.
        return true;
    }

    /**
     * For a new list: rebuilds the derived text and limits and jumps back to the top.
     */
    public void onTracksUpdated()
    {
        updateTrackTitles();
        updateArtistsName();
        updateScroller();
        currentSongsTop = 0.0f;
        invalidate();
    }

    /**
     * Same rebuild as onTracksUpdated but keeps the current scroll offset.
     */
    public void onAlbumUpdated()
    {
        updateTrackTitles();
        updateArtistsName();
        updateScroller();
        invalidate();
    }

    public void updateTrackTitles()
    {
        trackTitles.clear();
        if (trackListings != null)
        {
            // Width left for a title: view width minus the number and duration columns, each only
            // when shown, and minus the indicator, which is always taken off.
            int availableSongWidth = getWidth() - (shouldShowNumbers ? getNumberWidth() : 0) - (shouldShowDuration ? getDurationWidth() : 0) - isPlayingIndicatorBitmap.getWidth();

            for (int i = 0; i < trackListings.size(); i++)
            {
                MusicData track = trackListings.get(i);
                String songText = track.title;
                float songWidth = inactiveSongPaint.measureText(songText);

                // No trimming while that width is 0 or less, as before the first layout, so titles
                // stay whole.
                if (availableSongWidth > 0 && songWidth > availableSongWidth)
                {
                    int escapeCount = 0;
                    // Drops one character at a time until the rest plus the ellipsis is strictly
                    // narrower than the free width. Example: with 280px free and a 350px title,
                    // characters go until text plus "..." measures under 280. If not even the
                    // ellipsis alone fits, the title ends up empty.
                    while (songText.length() > 0)
                    {
                        songText = songText.substring(0, songText.length() - 1);
                        float tempSongWidth = inactiveSongPaint.measureText(songText) + inactiveSongPaint.measureText(ellipsis);

                        if (tempSongWidth < availableSongWidth)
                        {
                            songText += ellipsis;
                            break;
                        }
                        escapeCount++;
                    }
                }
                trackTitles.add(songText);
            }
        }
    }

    public void updateArtistsName()
    {
        artistList.clear();
        if (trackListings != null)
        {
            // Same free width as for titles.
            int availableSongWidth = getWidth() - (shouldShowNumbers ? getNumberWidth() : 0) - (shouldShowDuration ? getDurationWidth() : 0) - isPlayingIndicatorBitmap.getWidth();

            for (int i = 0; i < trackListings.size(); i++)
            {
                MusicData track = trackListings.get(i);
                String songText = track.artist;

                if (songText != null)
                {
                    // The free width is cut by this artist's own bold width. Example: 280px free
                    // and an artist 100px wide in bold leave 180px for the same name measured in
                    // regular type.
                    int availableArtistWidth = availableSongWidth - getArtistNameWidth(songText);
                    float songWidth = inactiveSongPaint.measureText(songText);

                    // Trims the same way as titles, against availableArtistWidth.
                    if (availableArtistWidth > 0 && songWidth > availableArtistWidth)
                    {
                        int escapeCount = 0;
                        while (songText.length() > 0)
                        {
                            songText = songText.substring(0, songText.length() - 1);
                            float tempSongWidth = inactiveSongPaint.measureText(songText) + inactiveSongPaint.measureText(ellipsis);

                            if (tempSongWidth < availableArtistWidth)
                            {
                                songText += ellipsis;
                                break;
                            }
                            escapeCount++;
                        }
                    }
                    // Null artists never reach this add.
                    artistList.add(songText);
                }
            }
        }
    }

    /**
     * Stores the list itself; onTracksUpdated or onAlbumUpdated must follow so the derived lists
     * and scroll limits match it.
     */
    public void setDataProvider(ArrayList<MusicData> value)
    {
        this.trackListings = value;
    }

    public void setPlayingTrack(int index)
    {
        // Out-of-range indices, negatives included, are ignored and leave the highlight as it is.
        if (trackListings.size() > index && index > -1)
            setPlayingTrack(trackListings.get(index));
    }

    public void setPlayingTrack(MusicData track)
    {
        // null clears the highlight; a track not found by indexOf changes nothing; a found track
        // is highlighted and scrolled into view.
        if (track == null)
        {
            playingTrackIndex = -1;
            invalidate();
        } else
        {
            int indexOfTrack = trackListings.indexOf(track);
            if (indexOfTrack != -1)
            {
                playingTrackIndex = indexOfTrack;
                invalidate();
                updateScrollerPosition(indexOfTrack);
            }
        }
    }

    public MusicData getPlayingTrack()
    {
        // With no playing row a new empty MusicData is returned, never null.
        return playingTrackIndex < trackListings.size() && playingTrackIndex >= 0 ? trackListings.get(playingTrackIndex) : new MusicData();
    }

    public ArrayList<MusicData> getTracks()
    {
        return trackListings;
    }

    public void showNumbers(boolean value)
    {
        // Rebuilds only on a change, since the number column changes the free width for titles and
        // artists.
        if (this.shouldShowNumbers != value)
        {
            this.shouldShowNumbers = value;
            updateTrackTitles();
            updateArtistsName();
            invalidate();
        }
    }

    public void showDuration(boolean value)
    {
        // Same as showNumbers, for the duration column.
        if (this.shouldShowDuration != value)
        {
            this.shouldShowDuration = value;
            updateTrackTitles();
            updateArtistsName();
            invalidate();
        }
    }

    public void destroy()
    {
        // Drops the listener and releases the scroller; touch handling, layout and list updates
        // use the scroller without a null check.
        this.listener = null;
        if (scroller != null)
        {
            scroller.destroy();
            scroller = null;
        }
    }

    private void updateScroller()
    {
        // Speeds and fling limits scale with the root view's height, set on the x axis only:
        // bounce-back and snap use a quarter of that height, and fling velocity is limited to half
        // and one and a half heights.
        float screenHeight = com.garvivex.android.chameleon.views.ChameleonRootView.getViewHeight();
        scroller.setBounceBackSpeed(screenHeight * 0.25f, 0.0f);
        scroller.setSnapToSpeeds(screenHeight * 0.25f, 0.0f);
        scroller.setScrollableVelocityLimits(0.5f * screenHeight, 1.5f * screenHeight);

        // Offset 0 is the top; when the rows are taller than the view, the lowest offset brings
        // the last row's bottom to the view's bottom. Example: rows totalling 2100px in a 900px
        // view give limits -1200 to 0; a shorter list gets 0 to 0 and cannot scroll.
        float scrollMaxY = 0.0f;
        float scrollMinY = scrollMaxY;
        if (trackListings.size() > 0)
        {
            float heightOfTracks = getHeightOfTracks();
            float availableHeight = getHeight();

            if (heightOfTracks > availableHeight)
            {
                scrollMinY = availableHeight - heightOfTracks;
            }
        }
        scroller.setScrollableLimits(scrollMinY, scrollMaxY);
    }

    private float getHeightOfTracks()
    {
        // Row count times bold line height plus TRACK_ITEM_HEIGHT plus spacing, minus one spacing
        // after the last row; clamped so an empty list gives 0 rather than minus the spacing.
        float heightOfTracks = (trackListings.size() * (com.garvivex.android.utils.TextPaintUtils.getLineHeight(activeSongPaint) + TRACK_ITEM_HEIGHT + SPACE_BETWEEN_TRACKS)) - SPACE_BETWEEN_TRACKS;
        return Math.max(0.0f, heightOfTracks);
    }

    protected void updateScrollerPosition(int indexOfTrack)
    {
        // itemPosition is the row's top relative to the first row; adding currentSongsTop gives
        // its top within the view.
        float itemHeight = com.garvivex.android.utils.TextPaintUtils.getLineHeight(activeSongPaint) + TRACK_ITEM_HEIGHT + SPACE_BETWEEN_TRACKS;
        float itemPosition = itemHeight * indexOfTrack;

        float allItemsHeight = getHeightOfTracks();
        int listViewHeight = getHeight();

        float scrollerPosition = currentSongsTop;

        // A row starting below the last full slot is scrolled to the top, but no further than the
        // offset that puts the list's end at the view's bottom. Example: row height 210, index 8
        // at 1680, view 900, total 2100, offset 0: 1680 exceeds 690, and scrollTo -1680 is past
        // -1200 so it becomes -1200. Rows already in view cause no scroll.
        if (itemPosition + scrollerPosition > (listViewHeight - itemHeight))
        {
            float scrollTo = -itemPosition;
            float maxScroll = -allItemsHeight + (listViewHeight);
            if (scrollTo < maxScroll)
            {
                scrollTo = maxScroll;
            }
            scroller.scrollToX(scrollTo, true, true);
        } else if (scrollerPosition < -itemPosition)
        {
            // Reached when the row's top is above the view; it is placed in the bottom slot, and a
            // target between 0 and the view height snaps to 0. Example: index 1 at 210 with offset
            // -1200 gives -210 + 900 - 210 = 480, which becomes 0; index 6 at 1260 gives -570,
            // putting the row's top at 690.
            float scrollTo = -itemPosition + listViewHeight - itemHeight;
            float minScroll = 0;
            if (scrollTo > minScroll && scrollTo < listViewHeight)
            {
                scrollTo = minScroll;
            }
            scroller.scrollToX(scrollTo, true, true);
        }
    }

    private int getNumberWidth()
    {
        int w = 0;
        // Column wide enough for two digits in bold.
        if (activeSongPaint != null) w = (int) Math.ceil(activeSongPaint.measureText("99"));
        return w;
    }

    private int getArtistNameWidth(String artistName)
    {
        int w = 0;
        // Bold width rounded up; 0 for a null name.
        if (activeSongPaint != null && artistName != null)
            w = (int) Math.ceil(activeSongPaint.measureText(artistName));
        return w;
    }

    private int getDurationWidth()
    {
        int w = 0;
        // Sized for a single-digit-minute time in bold.
        if (activeSongPaint != null) w = (int) Math.ceil(activeSongPaint.measureText("9:99"));
        return w;
    }

    private int getLongestNameSize(ArrayList<String> array)
    {
        // Largest bold width rounded up; 0 for an empty list.
        int longestLen = 0;
        if (activeSongPaint != null)
        {
            for (int i = 0; i < array.size(); i++)
            {
                int currentLen = (int) Math.ceil(activeSongPaint.measureText(array.get(i)));
                if (currentLen > longestLen)
                {
                    longestLen = currentLen;
                }
            }
        }
        return longestLen;
    }
}
