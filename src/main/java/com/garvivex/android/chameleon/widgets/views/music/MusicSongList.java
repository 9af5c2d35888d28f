/*
 * Shows a vertically scrolling list of song titles with their durations, centring and enlarging
 * the song nearest the vertical middle and fading rows through a mask bitmap. Vertical drag is
 * handled by a GarvivexViewScroller set to scroll along x only, so touch Y is fed to it as x and
 * its reported x is stored back as the top row's Y. onLayout fixes the middle line and fits each
 * title's text size to the left column. updateScroller derives snap steps and scroll limits from
 * the row height, and every state change ends in invalidate so onDraw repaints from
 * currentSongsTop. A tap selects the nearest row, notifies the Listener and scrolls that song to
 * the middle.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.services.music.MusicData;
import com.garvivex.android.chameleon.views.ChameleonRootView;
import com.garvivex.android.utils.MusicUtils;
import com.garvivex.android.utils.TextPaintUtils;
import com.garvivex.android.view.GarvivexViewScroller;

import java.util.ArrayList;

public class MusicSongList extends View
{
    /**
     * Receives taps on a row; trackIndex is the row's position in the songs list.
     */
    public static interface Listener
    {
        void onTrackSelected (int trackIndex);
    }

    /**
     * One row; textSize is the title size fitted to the column by onLayout, and active marks the
     * single highlighted row.
     */
    public static class SongItem
    {
        public String title = "";
        public String duration = "";
        public float textSize = SONG_MAX_TEXT_SIZE;
        public boolean active = false;
    }

    public static final float ACTIVE_SONG_SHADOW_RADIUS_DIP = 30.0f;
    public static final float SONG_MAX_TEXT_SIZE_DIP = 50.0f;
    public static final float SONG_MIN_TEXT_SIZE_DIP = 16.0f;
    public static final int PADDING_BETWEEN_SONGS_DIP = 20;
    public static final float TOUCH_TRACK_THRESHOLD_DIP = 10.0f;
    /**
     * Maximum finger travel in pixels between down and up for the gesture to count as a tap rather
     * than a scroll.
     */
    public static final float TOUCH_TRACK_THRESHOLD = ChameleonActivity.convertFromDipToPixels(TOUCH_TRACK_THRESHOLD_DIP);
    public static final int PADDING_BETWEEN_SONGS = ChameleonActivity.convertFromDipToPixels(PADDING_BETWEEN_SONGS_DIP);
    public static final float SONG_MAX_TEXT_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(SONG_MAX_TEXT_SIZE_DIP);
    public static final float SONG_MIN_TEXT_SIZE = ChameleonActivity.convertTextSizeFromDipToPixels(SONG_MIN_TEXT_SIZE_DIP);
    public static final float ACTIVE_SONG_SHADOW_RADIUS = ChameleonActivity.convertFromDipToPixels(ACTIVE_SONG_SHADOW_RADIUS_DIP);
    /**
     * Share of the view width given to titles; the rest, to its right, holds durations.
     */
    private static final float LEFT_SIDE_PERCENT = 0.8f;
    /**
     * Step in pixels by which onLayout shrinks a title that is too wide.
     */
    private static final float SONG_TEXT_RESIZE_INCREMENTS = 0.5f;

    private float availableSongWidth = 0;
    private float availableDurationWidth = 0;
    /**
     * Row height, taken from the maximum title size and never changed after init, so every row
     * spacing, snap step and scroll limit uses it.
     */
    private float availableTextHeight = 0;
    private RectF saveRect;
    private RectF availableSongWidthRect;
    private Paint paint;
    private Paint songTitlePaint;
    private Paint songDurationPaint;
    private Listener listener;
    private ArrayList<SongItem> songs;
    private GarvivexViewScroller scroller;
    /**
     * Half the view height: the Y at which a row is drawn at full scale and where scrollToSong
     * centres a song.
     */
    private float middle = 0;
    /**
     * Y of the first row's vertical centre; row i sits at currentSongsTop + i *
     * (availableTextHeight + PADDING_BETWEEN_SONGS).
     */
    private float currentSongsTop = 0;
    private PorterDuffXfermode mode;
    /**
     * -1 means no active song; nextSong and previousSong treat -1 as being before the first row.
     */
    private int activeSongIndex = -1;
    private int previousActiveSongIndex = -1;
    /**
     * Where the current gesture went down, used on ACTION_UP to tell a tap from a drag.
     */
    private PointF firstTouchPoint = new PointF();

    public MusicSongList(Context context)
    {
        super(context);
        init();
    }

    public void setListener(Listener value)
    {
        listener = value;
    }

    /**
     * The scroll to the chosen track only happens when a listener is set.
     */
    private void dispatchOnTrackSelected (int trackIndex)
    {
        if (listener != null)
        {
            listener.onTrackSelected(trackIndex);

            scrollToSong(trackIndex);
        }
    }

    private void init()
    {
        songs = new ArrayList<SongItem>();
        saveRect = new RectF();
        availableSongWidthRect = new RectF();
        // DST_IN keeps the song layer only where the mask bitmap is opaque, scaled by the mask's
        // alpha.
        mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        songTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        songTitlePaint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));
        songTitlePaint.setColor(Color.WHITE);
        songTitlePaint.setTextSize(SONG_MAX_TEXT_SIZE);

        songDurationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        songDurationPaint.setTypeface(Typefaces.get("roboto/roboto-thin.ttf", getContext()));
        songDurationPaint.setColor(Color.WHITE);
        songDurationPaint.setTextSize(SONG_MAX_TEXT_SIZE);
        availableTextHeight = songTitlePaint.getTextSize();
        scroller = new GarvivexViewScroller();
        scroller.setContext(getContext());
        // Only the first axis scrolls; onTouchEvent passes vertical movement in on that axis.
        scroller.setScrollingDirections(true,false);
        scroller.setAllowIncrementSkipping(true);
        scroller.setListener(new GarvivexViewScroller.Listener() {
            @Override
            public void onScrollPositionUpdated(float x, float y)
            {
                // The scroller's x is the list's vertical position.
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

    /**
     * Draws every row into an offscreen layer, then composites the mask over that layer before it
     * reaches the screen.
     */
    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas)
    {
        float songTitleY;
        float songDurationY;
        float currentY;
        float currentX = 0;
        float distance;
        float percentDistance;
        float tempInput;
        float scaleAmount;

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float x = 0;

        // Only right and bottom are set; left and top stay 0 from construction.
        saveRect.right = width;
        saveRect.bottom = height;
        availableSongWidthRect.right = availableSongWidth;
        availableSongWidthRect.bottom = height;

        // Outer layer that collects all rows so the mask can be applied to them together.
        canvas.saveLayer(saveRect, null, Canvas.ALL_SAVE_FLAG);
        currentY = currentSongsTop;

        for (SongItem song : songs)
        {
            songTitlePaint.setTextSize(song.textSize);

            // Songs shrink to 50% as they move away from the middle
            distance = Math.abs(currentY - middle);
            // Scale reaches its minimum once a row is 1.5 row heights from the middle;
            // percentDistance is clamped to the range 0 to 1.
            tempInput = availableTextHeight * 1.5f;
            percentDistance = Math.min(tempInput, distance) / tempInput;
            tempInput = (float)Math.PI * 0.5f;
            // Worked values: percentDistance 0 gives 0.75 + sin(pi/2) * 0.25 = 1.0; 0.5 gives 0.75
            // + sin(3pi/4) * 0.25, about 0.93; 1 gives 0.75 + sin(pi) * 0.25 = 0.75.
            scaleAmount = 0.75f + FloatMath.sin(tempInput + (tempInput * percentDistance)) * 0.25f;

            songTitleY = TextPaintUtils.getAlignCenter(songTitlePaint, currentY);
            songDurationY = TextPaintUtils.getAlignCenter(songDurationPaint, currentY);

            canvas.save();
            songTitlePaint.setColor(song.active ? 0xFFFFFFFF : 0xAAFFFFFF);
            // Long titles are cut at the title column's edge; durations are drawn without a clip.
            canvas.clipRect(availableSongWidthRect);
            // Translating before scaling makes the row shrink towards its own left edge and
            // baseline, not towards the canvas origin.
            canvas.translate(x, songTitleY);
            canvas.scale(scaleAmount, scaleAmount);
            canvas.drawText(song.title, currentX, 0, songTitlePaint);

            canvas.restore();

            canvas.save();
            songDurationPaint.setColor(song.active ? 0xFFFFFFFF : 0xAAFFFFFF);
            canvas.translate(x + availableSongWidth, songDurationY);
            canvas.scale(scaleAmount, scaleAmount);
            canvas.drawText(song.duration, 0, 0, songDurationPaint);

            canvas.restore();

            // Rows are spaced by the fixed row height even when a title's text size has been
            // reduced.
            currentY += availableTextHeight + PADDING_BETWEEN_SONGS;
        }

        // The xfermode is read when this inner layer is created; clearing it afterwards leaves the
        // layer's blend intact and keeps the paint plain for later draws.
        paint.setXfermode(mode);
        canvas.saveLayer(saveRect, paint, Canvas.ALL_SAVE_FLAG);
        paint.setXfermode(null);

        Bitmap mask = Resources.getMusicSongListMaskBitmap();
        canvas.drawBitmap(mask, 0, 0, null);
        // Restore order matters: the first restore blends the mask layer onto the rows with
        // DST_IN, and the second puts the masked rows onto the view.
        canvas.restore();
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float distance;

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN)
        {
            // Syncs the scroller with the current position so a drag starts from where the list is
            // drawn.
            scroller.setCurrentPositions(currentSongsTop,0);
            firstTouchPoint.x = event.getX();
            firstTouchPoint.y = event.getY();
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            distance = (float)Math.sqrt(Math.pow(firstTouchPoint.x - event.getX(),2) + Math.pow(firstTouchPoint.y - event.getY(), 2));

            // Tap: picks the row whose centre is closest to the touch Y. Example with top 100 and
            // row step 80: centres 100, 180, 260 and touch Y 230 give distances 130, 50, 30, so
            // index 2 is chosen; on a tie the earlier row wins because the comparison is strict.
            if (distance < TOUCH_TRACK_THRESHOLD)
            {
                int touchedIndex = 0;
                float touchedIndexDistance = Float.MAX_VALUE;
                float currentY = currentSongsTop;
                for (int i = 0; i < songs.size(); i++)
                {
                    distance = Math.abs(event.getY() - currentY);

                    ChameleonActivity.log("DISTANCE",songs.get(i).title+": "+distance);

                    if (distance < touchedIndexDistance)
                    {
                        touchedIndexDistance = distance;
                        touchedIndex = i;
                    }

                    currentY += availableTextHeight + PADDING_BETWEEN_SONGS;
                }

                // With an empty list the loop never runs and index 0 is still dispatched;
                // scrollToSong(0) then does nothing because the size check fails.
                dispatchOnTrackSelected(touchedIndex);
            }
        }

        // The scroller runs along x, so the vertical position is passed as x
        MotionEvent newEvent = MotionEvent.obtain(event);

        float y = event.getY();

        newEvent.setLocation(y,0);

        scroller.onTouchEvent(newEvent);
        // The copy from obtain is recycled once the scroller has used it, whichever branch ran
        // above.
        newEvent.recycle();

        // Returning true keeps the view receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        float tempInput;
        float songTextWidth;
        tempInput = r - l;
        float newMiddle = (b - t) * 0.5f;
        // When the height changes, the list resets with the first song on the middle line.
        if (middle != newMiddle)
        {
            middle = newMiddle;
            currentSongsTop = newMiddle;
            scroller.setCurrentPositions(currentSongsTop,0);
        }
        // Example: a 500 px wide view gives a 400 px title column, and the duration column starts
        // at x = 400.
        float tempAvailableSongWidth = Math.round(tempInput * LEFT_SIDE_PERCENT);

        // Titles are refitted only when the column width changes; songs added after that keep
        // SONG_MAX_TEXT_SIZE until the width changes again.
        if (tempAvailableSongWidth != availableSongWidth)
        {
            availableSongWidth = tempAvailableSongWidth;
            availableDurationWidth = (int) tempInput - availableSongWidth;

            for (SongItem song : songs)
            {
                song.textSize = SONG_MAX_TEXT_SIZE;
                songTitlePaint.setTextSize(song.textSize);
                songTextWidth = songTitlePaint.measureText(song.title);

                // Shrinks in 0.5 px steps until the title fits; the loop stops as soon as the size
                // reaches SONG_MIN_TEXT_SIZE or less, even if the title is still too wide, and the
                // clip in onDraw then cuts it.
                while (songTextWidth > availableSongWidth)
                {
                    song.textSize -= SONG_TEXT_RESIZE_INCREMENTS;
                    songTitlePaint.setTextSize(song.textSize);

                    if (song.textSize <= SONG_MIN_TEXT_SIZE)
                    {
                        break;
                    }

                    songTextWidth = songTitlePaint.measureText(song.title);
                }
            }
        }

        if (changed)
        {
            // Scroll limits depend on getHeight, so they are recomputed after a layout change.
            updateScroller();
        }
    }

    public void addSong(String title, String duration)
    {
        addSong(title, duration, false);
    }

    public void addSong(MusicData musicData)
    {
        addSong(musicData.title, MusicUtils.parseTime(musicData.duration));
    }

    /**
     * Titles are stored upper case, which getSongItemWithTitle relies on; every add recomputes the
     * scroll limits for the new count.
     */
    public void addSong(String title, String duration, boolean active)
    {
        SongItem songItem = new SongItem();
        songItem.title = title.toUpperCase();
        songItem.duration = duration;
        songs.add(songItem);

        if (active)
        {
            // Activating here also scrolls the new song to the middle through setActiveSong.
            setActiveSong(songItem);
        }

        updateScroller();
    }

    public void clearSongs()
    {
        songs.clear();
        // Resets scroll state and selection so the next list starts with its first row on the
        // middle line.
        currentSongsTop = middle;
        scroller.setCurrentPositions(currentSongsTop,0);
        activeSongIndex = -1;
        previousActiveSongIndex = -1;
        invalidate();
        updateScroller();
    }

    public void removeSong(String song, String duration)
    {

    }

    /**
     * An out-of-range index clears the active flags and sets activeSongIndex to -1.
     * previousActiveSongIndex keeps its value.
     */
    public void setActiveSong (int index)
    {
        if (index >= 0 && index < songs.size())
        {
            setActiveSong(songs.get(index));
        }
        else
        {
            for (SongItem song : songs)
            {
                song.active = false;
            }

            activeSongIndex = -1;
            invalidate();
        }
    }

    /**
     * Does nothing when songItem is null, is not in the list or is already the active index;
     * otherwise clears all flags, marks this row, remembers the prior index and scrolls to it.
     */
    public void setActiveSong(SongItem songItem)
    {
        int index = songs.indexOf(songItem);
        if (activeSongIndex != index && songItem != null && index != -1)
        {
            for (SongItem song : songs)
            {
                song.active = false;
            }

            songItem.active = true;
            previousActiveSongIndex = activeSongIndex;
            activeSongIndex = index;
            scrollToSong(songItem);
            invalidate();
        }
    }

    public void setActiveSong (String title)
    {
        if (title == null || title.equals(""))
        {
            return;
        }

        SongItem songItem = getSongItemWithTitle(title);

        if (songItem != null)
        {
            setActiveSong(songItem);
        }
    }

    /**
     * Wraps from the last row to the first; with no active song (-1) it moves to row 0.
     */
    public void nextSong()
    {
        if (songs == null || songs.size() <= 0)
        {
            return;
        }

        if (activeSongIndex == songs.size() - 1)
        {
            setActiveSong(songs.get(0));
        }
        else
        {
            setActiveSong(songs.get(activeSongIndex + 1));
        }
    }

    public void previousSong()
    {
        if (songs == null || songs.size() <= 0)
        {
            return;
        }

        // Both the first row and "no active song" (-1) wrap to the last row.
        if (activeSongIndex <= 0)
        {
            setActiveSong(songs.get(songs.size() - 1));
        }
        else
        {
            setActiveSong(songs.get(activeSongIndex - 1));
        }
    }

    /**
     * Returns the first row whose stored title equals the upper-cased argument, so the match
     * ignores case.
     */
    public SongItem getSongItemWithTitle (String title)
    {
        if (songs == null || title == null || title.equals(""))
        {
            return null;
        }

        for (SongItem song : songs)
        {
            // Titles are stored upper case by addSong
            if (song.title.equals(title.toUpperCase()))
            {
                return song;
            }
        }

        return null;
    }

    public void scrollToSong (int index)
    {
        // Only the upper bound is checked; an index equal to or beyond the size is ignored.
        if (songs.size() > index)
        {
            scrollToSong(songs.get(index));
        }
    }

    public void scrollToSong (SongItem songItem)
    {
        if (songItem == null)
        {
            return;
        }

        int index = songs.indexOf(songItem);

        if (index >= 0)
        {
            // Top value that puts row index on the middle line, e.g. middle 400, step 80, index 3
            // gives 160.
            float targetTop = middle - ((availableTextHeight + PADDING_BETWEEN_SONGS) * index);
            float distanceToSong = Math.abs(currentSongsTop - targetTop);

            // Jumps longer than about one row plus padding get a temporary snap speed of twice the
            // distance, so a long scroll takes about the same time as a short one; e.g. distance
            // 600 gives speed 1200.
            if (distanceToSong > (availableTextHeight + (PADDING_BETWEEN_SONGS * 2)))
            {
                float snapToSpeed = 1000 * distanceToSong / 500;
                scroller.setSnapToSpeeds(snapToSpeed,0);
                scroller.snapToX(index);
                // Restores the normal snap speed, the same value updateScroller sets.
                scroller.setSnapToSpeeds(ChameleonRootView.getViewHeight() * 0.25f,0);
            }
            else
            {
                scroller.snapToX(index);
            }
        }
    }

    public void scrollToSong (String title)
    {
        if (title == null || title.equals(""))
        {
            return;
        }

        SongItem songItem = getSongItemWithTitle(title);

        scrollToSong(songItem);
    }

    /**
     * Releases the scroller and the list; the view must not be drawn, touched or given songs
     * afterwards, since those paths use both fields.
     */
    public void destroy()
    {
        if (scroller != null)
        {
            scroller.destroy();
            scroller = null;
        }

        if (songs != null)
        {
            songs.clear();
            songs = null;
        }
    }

    /**
     * Scroll speeds scale with the root view height, and snapping uses the row step so the list
     * rests with a row on the middle line.
     */
    private void updateScroller()
    {
        float screenHeight = ChameleonRootView.getViewHeight();
        scroller.setBounceBackSpeed(screenHeight * 0.25f,0);
        scroller.setSnapToIncrements(availableTextHeight + PADDING_BETWEEN_SONGS,0);
        scroller.setSnapToSpeeds(screenHeight * 0.25f,0);
        scroller.setScrollableVelocityLimits(screenHeight * 0.5f, screenHeight * 1.5f);

        // Max limit puts the first row on the middle, min limit puts the last row there. Example:
        // height 800, step 80, 5 songs give max 400 and min 400 - 4 * 80 = 80.
        float scrollMaxY = getHeight() * 0.5f;
        float heightOfSongs = (availableTextHeight + PADDING_BETWEEN_SONGS) * (songs.size() - 1);
        float scrollMinY = scrollMaxY - heightOfSongs;

        scroller.setScrollableLimits(scrollMinY,scrollMaxY);
    }

    public void updateFontByTheme()
    {
        if (songTitlePaint!=null && songDurationPaint!=null)
        {
            songTitlePaint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));
            // Durations get the light face here, while init gives them the thin face.
            songDurationPaint.setTypeface(Typefaces.get("roboto/roboto-light.ttf", getContext()));
            invalidate();
        }
    }
}
