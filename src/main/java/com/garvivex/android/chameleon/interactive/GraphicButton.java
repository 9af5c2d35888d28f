/*
 * A custom View that draws one of three bitmaps picked by its current state, with an optional text
 * label centred below it, and turns touches into state changes and performClick calls. The shared
 * current_state is changed through updateImgState, which redraws only on a real change, by touch
 * handling, setEnabled, setState, setSelectedState, fakeTouch and a Runnable posted 250 ms after
 * release. onDraw reads the state through getImage and the text colour fields. Bitmaps come from
 * three resource ids or from one tinted bitmap, both scaled to image_width × image_height, so the
 * target size must be known first. After destroy the handler is null, so touch, fakeTouch and
 * setEnabled(false) need it to come before destroy.
 */
package com.garvivex.android.chameleon.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

/**
 * General purpose graphic button that has three states normal, touching
 * and disabled. States are triggered by touch or by calls to setEnabled;
 * setTouchEnabled turns touch handling on or off.
 *
 */
public class GraphicButton extends View {

    /**
     * States a button can be in.
     */
    public static enum State {
        NORMAL,
        TOUCHING,
        DISABLED
    }

    /**
     * Interface for events like click performed on a button.
     */
    public static interface Listener {
    }
    /**
     * Only updateImgState writes this, so each change also triggers a redraw.
     */
    private State current_state = State.NORMAL;

    //Bitmap for each one of the states. . .
    private Bitmap image;
    /**
     * Each stays null until an image setter runs; getImage may then return null and onDraw skips
     * the bitmap.
     */
    private Bitmap image_normal;
    private Bitmap image_touching;
    private Bitmap image_disabled;

    private String label = "";
    private Paint label_paint;
    private Rect bounds;
    /**
     * Integer.MAX_VALUE marks a colour as not set, so a caller cannot choose that exact ARGB
     * value.
     */
    private int normalColour = Integer.MAX_VALUE;
    private int touchingColour = Integer.MAX_VALUE;
    private int disabledColour = Integer.MAX_VALUE;

    /**
     * When a state's text colour is still Integer.MAX_VALUE, onDraw leaves the label paint colour
     * as it is for that state.
     */
    private int normalTextColour = Integer.MAX_VALUE;
    private int touchingTextColour = Integer.MAX_VALUE;
    private int disabledTextColour = Integer.MAX_VALUE;

    private Handler handler;
    private Listener listener;
    /**
     * Starts in dip; init converts it to pixels in place, so it holds pixels after construction.
     */
    public int defaultButtonSize = 60;
    /**
     * Also used in onDraw as the gap between the image and the label.
     */
    public float defaultTextSize = 14f;
    /**
     * Size bitmaps are scaled to; zero means not yet known, and the resource image setters then do
     * nothing.
     */
    private int image_width = 0;
    private int image_height = 0;

    /**
     * Requested view size; onMeasure uses whichever is larger of this and the image size.
     */
    private int total_width = 0;
    private int total_height = 0;

    /**
     * When false, the bitmap is drawn at 0 on that axis instead of centred.
     */
    private boolean center_horizontal = true;
    private boolean center_vertical = true;

    private boolean enabled = true;

    private Matrix matrix;
    /**
     * With selectedState, keeps the touching image showing after the finger lifts; see getImage.
     */
    private boolean isToggleButton = false;
    private boolean selectedState = false;
    private boolean touchEnabled = true;

    /**
     * init runs first because it converts defaultButtonSize to pixels, and that pixel value
     * becomes the image size.
     */
    public GraphicButton(Context context) {
        super(context);
        init();
        image_width = defaultButtonSize;//Default height and width
        image_height = defaultButtonSize;
    }

    /**
     * Sizes are taken as pixels and set before init, which does not change them.
     */
    public GraphicButton(Context context, int image_width, int image_height) {
        super(context);

        this.image_width = image_width;
        this.image_height = image_height;

        init();
    }

    /**
     * Only stores the size; bitmaps already built keep their old size, so call this before the
     * image setters.
     */
    public void setGraphicTargetSize(int width, int height) {
        image_width = width;
        image_height = height;
    }
    /**
     * Read only in onMeasure; no new layout is requested here.
     */
    public void setTargetSize(int width, int height) {
        total_width = width;
        total_height = height;
    }

    public void onDraw(Canvas canvas) {
        int CANVAS_WIDTH = canvas.getWidth();
        int CANVAS_HEIGHT = canvas.getHeight();

        float x_pos = 0;
        float y_pos = 0;

        if (!label.equals("")) {

            float lMetrics=label_paint.ascent();
            float lHeight=label_paint.getTextSize();

            // Stacks image, gap and text height and centres the stack: canvas 200, image 60, gap
            // 14, text 14 gives total 88 and a top offset of (200-88)/2 = 56.
            float total = image_height + defaultTextSize + lHeight;
            float vertexOffset = (CANVAS_HEIGHT - total) * 0.5f;
            image = getImage();

            if (image != null) {

                if (center_horizontal)
                    x_pos = Math.round((CANVAS_WIDTH - image_width) * 0.5f);
                if (center_vertical)
                    y_pos = vertexOffset;

                canvas.drawBitmap(image, x_pos,y_pos, null);

            }

            // Only the first matching state branch runs, and the colour is set only when it
            // differs from the current one.
            if ( current_state == GraphicButton.State.DISABLED && disabledTextColour != Integer.MAX_VALUE &&
                    label_paint.getColor() != disabledTextColour )
            {
                label_paint.setColor(disabledTextColour);
            }
            else if ( current_state == GraphicButton.State.NORMAL && normalTextColour != Integer.MAX_VALUE &&
                    label_paint.getColor() != normalTextColour )
            {
                label_paint.setColor(normalTextColour);
            }
            else if ( current_state == GraphicButton.State.TOUCHING && touchingTextColour != Integer.MAX_VALUE &&
                    label_paint.getColor() != touchingTextColour )
            {
                label_paint.setColor(touchingTextColour);
            }

            // A selected button takes the touching text colour whatever its state, even over the
            // disabled colour just set.
            if ( selectedState && touchingTextColour != Integer.MAX_VALUE &&
                    label_paint.getColor() != touchingTextColour )
            {
                label_paint.setColor(touchingTextColour);
            }

            // bounds was measured in setLabel, so the label is centred by the width it had then.
            x_pos = Math.round((CANVAS_WIDTH - bounds.width()) * 0.5f );
            // ascent is negative, so subtracting it puts the baseline one ascent below the gap: 56
            // + 60 + 14 + 13 = 143 for an ascent of -13.
            y_pos += image_height + defaultTextSize - lMetrics;

            canvas.drawText(label, x_pos, y_pos, label_paint);

        }
        else {

            image = getImage();

            if (image != null) {

                if (center_horizontal)
                    x_pos = (float)Math.round((CANVAS_WIDTH - image_width) * 0.5f);
                if (center_vertical)
                    y_pos = (float)Math.round((CANVAS_HEIGHT - image_height) * 0.5f);

                canvas.drawBitmap(image, x_pos,y_pos, null);
            }
        }
    }

    /**
     * Returns false when disabled or touch is off, so the event is left to other views.
     */
    public boolean onTouchEvent(MotionEvent event) {

        boolean eventWasHandled = true;//Default into assuming touch event is to be handled

        //Check if button enabled
        if ( enabled && touchEnabled) {
            //Important!
            //Had to remove the callback if it is there because do
            //Since delayed between changing states and want to have
            //the most current state change without a bunch of other
            //previous state changes in the way that can occur due
            //to handler/callback activities for the next 250ms
            handler.removeCallbacks(actionUpRunnable);

            final int action = event.getAction();

            // Masking removes the pointer index; MOVE and other actions change nothing but are
            // still reported as handled.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    updateImgState(GraphicButton.State.TOUCHING);

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Clicks only if still TOUCHING, so a setState or setEnabled call during the
                    // press suppresses the click.
                    if (current_state == GraphicButton.State.TOUCHING)
                    {
                        performClick();
                    }

                    //Just to give it a moment to be visible before reverting to normal state
                    handler.postDelayed(actionUpRunnable, 250);

                    break;
                }
                // A cancelled gesture reverts after the same delay but never clicks.
                case MotionEvent.ACTION_CANCEL: {
                    handler.postDelayed(actionUpRunnable, 250);

                    break;
                }
            }
        }
        else {
            eventWasHandled = false;
        }

        return eventWasHandled;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Forces a redraw after each layout so centring uses the new canvas size.
        invalidate();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Desired size is the larger of target and image size, e.g. max(0, 60) = 60, then
        // resolveSize lets an EXACTLY spec override it or an AT_MOST spec cap it.
        int actual_width = resolveSize(Math.max(total_width, image_width), widthMeasureSpec);
        actual_width = Math.max(getSuggestedMinimumWidth(), actual_width );

        int actual_height = resolveSize(Math.max(total_height, image_height), heightMeasureSpec);
        actual_height = Math.max(getSuggestedMinimumHeight(), actual_height );

        setMeasuredDimension(actual_width, actual_height );

    }

    /**
     * Goes straight to updateImgState without checking enabled and posts no reset, so TOUCHING set
     * here stays until changed.
     */
    public void setState(State value) {
        updateImgState(value);
    }

    public boolean getEnabled() {
        return enabled;
    }



    /**
     * Alpha 20 dims the label when disabled; enabling sets 255, which is more opaque than the 80
     * set in init.
     */
    public void setEnabled(boolean value) {

        if (enabled!=value) {

            enabled=value;
            if (!enabled) {
                label_paint.setAlpha(20);
                updateImgState(GraphicButton.State.DISABLED);
            }
            else {
                label_paint.setAlpha(255);
                updateImgState(GraphicButton.State.NORMAL);
            }
        }

        // Runs even when the value did not change, dropping any pending reset so it cannot run
        // later.
        if ( !enabled ) {
            handler.removeCallbacks(actionUpRunnable);
        }
    }

    public void setTouchEnabled( boolean value ) {

        touchEnabled = value;

    }


    /**
     * Shows the pressed look for 250 ms without a click; it ignores touchEnabled and leaves
     * earlier pending resets posted.
     */
    public void fakeTouch() {

        if ( !enabled ) {
            return;
        }

        updateImgState( GraphicButton.State.TOUCHING);
        handler.postDelayed(actionUpRunnable, 250);

    }

    /**
     * Checks enabled so a reset that fires after disabling does not overwrite DISABLED.
     */
    private Runnable actionUpRunnable = new Runnable() {

        public void run() {
            if (enabled) {
                updateImgState(GraphicButton.State.NORMAL);
            }
        }
    };

    public void setListener(Listener value) {
        listener = value;
    }

    /**
     * Picks the bitmap for the state, then for an enabled toggle overrides it: not selected and
     * not TOUCHING gives the normal image, anything else gives the touching image.
     */
    public Bitmap getImage() {
        Bitmap image = null;

        switch (current_state) {
            case NORMAL:
                image = image_normal;
                break;

            case TOUCHING:
                image = image_touching;
                break;

            case DISABLED:
                image = image_disabled;
                break;

            default:
                break;
        }

        // A disabled toggle skips the override and shows the disabled image.
        if ( isToggleButton && enabled) {
            //Toggle button which stays touching until you change to
            //normal state. . . To avoid having to send a notiffy
            //to this button to maintain the state once it has been toggled
            //separate from a typical touch event you will provide logic
            //that keeps it in the desired state. . . can manually change to
            //touched or reset back to normal depending on your needs.
            if ( !selectedState && current_state != State.TOUCHING) {

                image = image_normal;
            }
            else {
                image = image_touching;
            }


        }

        return image;
    }

    public int getImageWidth() {
        return image_width;
    }

    public int getImageHeight() {
        return image_height;
    }


    /**
     * Ids of 0 or less are ignored; the bitmap is scaled to the target size before tinting.
     */
    public void setColourStates( int image_id,int normalColour,int touchingColour,int disabledColour ) {

        if ( image_id > 0 )  {

            Bitmap usedBmp = Resources
                    .getBitmap( getContext(), image_id );

            Bitmap scaledBitmap = Bitmap.createScaledBitmap( usedBmp,image_width,image_height,true );

            setColourStates( scaledBitmap,normalColour,touchingColour,disabledColour );

        }
    }

    /**
     * Send a white bitmap to be colourized.
     *
     * @param new_image
     * @param normalColour
     * @param touchingColour
     * @param disabledColour
     */
    public void setColourStates( Bitmap new_image,int normalColour,int touchingColour,int disabledColour ) {

        // A null bitmap is ignored and the stored colours stay as they were.
        if ( new_image != null ) {

            this.normalColour = normalColour;
            this.touchingColour = touchingColour;
            this.disabledColour = disabledColour;

            Paint paint = new Paint();

            Bitmap usedImg = Bitmap.createBitmap( new_image.getWidth(),new_image.getHeight(), Bitmap.Config.ARGB_8888 );

            Canvas temp_canvas = new Canvas( usedImg );

            // LightingColorFilter multiplies each RGB channel by the colour's, so white pixels
            // take the state colour while alpha keeps the shape.
            paint.setColorFilter( new LightingColorFilter( normalColour,1 ) );
            temp_canvas.drawBitmap(new_image,0,0,paint);
            image_normal = Bitmap.createBitmap( usedImg );
            // Cleared so the next tint is not drawn over the previous one.
            usedImg.eraseColor( Color.TRANSPARENT ); // Erase the image

            paint.setColorFilter( new LightingColorFilter( touchingColour,1 ) );
            temp_canvas.drawBitmap(new_image,0,0,paint);
            image_touching = Bitmap.createBitmap( usedImg );
            usedImg.eraseColor( Color.TRANSPARENT ); // Erase the image

            paint.setColorFilter( new LightingColorFilter( disabledColour,1 ) );
            temp_canvas.drawBitmap(new_image,0,0,paint);
            image_disabled = Bitmap.createBitmap( usedImg );

        }

    }

    /**
     * Integer.MAX_VALUE for a state leaves its colour alone; no redraw is requested, so it shows
     * on the next draw.
     */
    public void setTextColours( int normalTextColour,int touchingTextColour,int disabledTextColour ) {

        this.normalTextColour = normalTextColour;
        this.touchingTextColour = touchingTextColour;
        this.disabledTextColour = disabledTextColour;

    }

    /**
     * No redraw is requested here, unlike the single-image setters below.
     */
    public void setImageResources(int normal, int touching, int disabled) {

        //Only set images once a target size is known
        if ( image_width != 0 && image_height != 0 )
        {

            image_normal = Bitmap.createScaledBitmap( Resources.getBitmap(
                    this.getContext(), normal), image_width,
                    image_height, true);

            image_touching = Bitmap.createScaledBitmap( Resources.getBitmap(
                    this.getContext(), touching), image_width,
                    image_height, true);

            image_disabled = Bitmap.createScaledBitmap( Resources.getBitmap(
                    this.getContext(), disabled), image_width,
                    image_height, true);

        }

    }

    /**
     * Redraws only if the NORMAL state is current, since that is the only time this bitmap is
     * shown.
     */
    public void setNormalImageResource( int id )
    {
        //Only set images once a target size is known
        if ( image_width != 0 && image_height != 0 )
        {
            image_normal = Bitmap.createScaledBitmap( Resources.getBitmap(
               this.getContext(), id), image_width,
               image_height, true);

            if ( current_state == GraphicButton.State.NORMAL )
            {
                invalidate();
            }
        }
    }


    public void setTouchingImageResource( int id )
    {
        //Only set images once a target size is known
        if ( image_width != 0 && image_height != 0 )
        {
            image_touching = Bitmap.createScaledBitmap( Resources.getBitmap(
                    this.getContext(), id), image_width,
                    image_height, true);

            if ( current_state == GraphicButton.State.TOUCHING )
            {
                invalidate();
            }
        }
    }

    public void setDisabledImageResource( int id )
    {
        //Only set images once a target size is known
        if ( image_width != 0 && image_height != 0 )
        {
            image_disabled = Bitmap.createScaledBitmap( Resources.getBitmap(
                    this.getContext(), id), image_width,
                    image_height, true);

            if ( current_state == GraphicButton.State.DISABLED )
            {
                invalidate();
            }
        }
    }


    /**
     * Measures the text now for onDraw's centring; an empty label switches onDraw to the
     * image-only layout, and null fails at length().
     */
    public void setLabel( String value ) {

        label = value;

        label_paint.getTextBounds( label,0,label.length(),bounds );

    }

    public String getLabel() { return label; }

    public void setIsToggle( boolean value ) {

        isToggleButton = value;

    }

    /**
     * The state follows the flag unless disabled, e.g. true while enabled gives TOUCHING, true
     * while disabled stays DISABLED.
     */
    public void setSelectedState( boolean value ) {

        selectedState = value;

        if ( selectedState ) {
            updateImgState(enabled ? GraphicButton.State.TOUCHING : State.DISABLED );
        }
        else {
            updateImgState(enabled ? GraphicButton.State.NORMAL : State.DISABLED );
        }

        // Redraws even when the state did not change, because getImage and the text colour also
        // read selectedState.
        invalidate();
    }

    public boolean getSelectedState() {
        return selectedState;
    }

    /**
     * Recycles all three bitmaps and clears the handler, so the view must not be drawn or touched
     * afterwards.
     */
    public void destroy() {

        if ( image_normal != null ) {
            image_normal.recycle();
            image_normal = null;
        }

        if ( image_touching != null ) {
            image_touching.recycle();
            image_touching = null;
        }

        if ( image_disabled != null ) {
            image_disabled.recycle();
            image_disabled = null;
        }

        listener = null;

        handler.removeCallbacks(actionUpRunnable);

        handler = null;

    }

    /**
     * Must run only once per instance, since each run converts the dip sizes to pixels again.
     */
    private void init() {

        matrix = new Matrix();

        // The Handler is bound to the constructing thread's Looper, so the delayed resets run on
        // that thread.
        handler = new Handler();

        defaultButtonSize = ChameleonActivity.convertFromDipToPixels(defaultButtonSize);
        defaultTextSize = ChameleonActivity.convertFromDipToPixels(defaultTextSize);

        label_paint = new Paint( Paint.ANTI_ALIAS_FLAG);
        label_paint.setColor( 0xFFFFFFFF);
        // Set after setColor, which would otherwise reset alpha to full.
        label_paint.setAlpha(80);
        label_paint.setTextSize( defaultTextSize );

        bounds = new Rect();

    }

    /**
     * Skips the redraw when the state is unchanged.
     */
    private void updateImgState(GraphicButton.State new_state) {
        if (current_state != new_state) {
            current_state = new_state;
            invalidate();
        }
    }
}
