/*
 * Acts as a push or toggle button drawn from three pre-scaled bitmaps, one each for normal,
 * touching and disabled states, with an optional text label below the image. Touch events move
 * current_state between NORMAL and TOUCHING and call performClick on release, and a Handler
 * returns the image to NORMAL 250 ms later; getImage picks the bitmap for the state or, in toggle
 * mode, for selectedState. Image size comes from the constructor, setTargetSize or the
 * five-argument setters, while the static DEFAULT_SIZE and TEXT_SIZE are read when a button is
 * built. destroy recycles the bitmaps and drops the handler.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;

public class ChameleonGraphicButton extends View {

    public interface Listener {
    }

    private State current_state = State.NORMAL;
    private String label = "";
    private Paint label_paint;
    private Matrix matrix;
    private Rect bounds;

    private Bitmap image;
    private Bitmap image_normal;
    private Bitmap image_touching;
    private Bitmap image_disabled;

    /**
     * Target size in pixels for scaling and centering; while either is zero, the resource setters
     * and the three-argument bitmap setter do nothing.
     */
    private int image_width = 0;
    private int image_height = 0;

    private boolean center_horizontal = true;
    private boolean center_vertical = true;
    private boolean enabled = true;
    private boolean isToggleButton = false;
    /**
     * In toggle mode this, not current_state, chooses between the touching and normal images while
     * enabled.
     */
    private boolean selectedState = false;
    /**
     * Separate from enabled: turning it off ignores touches but keeps the current image and label
     * alpha.
     */
    private boolean touchEnabled = true;

    private Handler handler;
    private Listener listener;

    public ChameleonGraphicButton(Context context) {
        super(context);
        // DEFAULT_SIZE is read here, so a value assigned later does not reach this button.
        image_width = DEFAULT_SIZE;
        image_height = DEFAULT_SIZE;
        init();
    }

    public ChameleonGraphicButton(Context context, int width, int height)
    {
        super(context);
        image_width = width;
        image_height = height;
        init();
    }

    /**
     * Only stores the size; existing bitmaps are not rescaled until an image setter runs again.
     */
    public void setTargetSize(int width, int height)
    {
        image_width = width;
        image_height = height;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int y_offset = 0;

        if(!label.equals(""))
        {
            float ascent = label_paint.ascent();
            float descent = label_paint.descent();
            float text_height = label_paint.getTextSize();
            float text_width = label_paint.measureText(label);

            // The baseline ends up TEXT_SIZE below y_pos and the image is lifted by TEXT_SIZE:
            // with height 100 and TEXT_SIZE 16, y_pos is 42 + 16 = 58, the baseline lands at 74,
            // and a 60-pixel image moves from 20 up to 4.
            y_offset = -Math.round(TEXT_SIZE);

            // Horizontal centering uses the bounds measured in setLabel.
            int x_pos = Math.round((((float) width - bounds.width()) * 0.5f));
            int y_pos = Math.round((height - text_height) * 0.5f);

            y_pos += Math.round(TEXT_SIZE);
            canvas.drawText(label, x_pos, y_pos - y_offset, label_paint);
        }

        image = getImage();
        if(image != null)
        {
            int x_pos = 0;
            int y_pos = 0;

            if(center_horizontal)
                x_pos =  Math.round((width - image_width) * 0.5f);

            if(center_vertical)
                y_pos =  Math.round((height - image_height) * 0.5f);

            // With no label y_offset stays zero and the image stays centered.
            y_pos -= Math.abs(y_offset);
            canvas.drawBitmap(image, (float) x_pos, (float) y_pos, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        if(enabled && touchEnabled)
        {
            // Clears a reset posted by an earlier release so it cannot turn a new press back to
            // NORMAL.
            handler.removeCallbacks(actionUpRunnable);
            // Masking strips the pointer index bits so only the action code is compared.
            final int motionEventType = e.getAction() & MotionEvent.ACTION_MASK;
            switch(motionEventType)
            {
                case MotionEvent.ACTION_DOWN:
                    updateImgState(State.TOUCHING);
                    break;
                case MotionEvent.ACTION_UP:
                    // A click fires only if the press was not cancelled in between; the pressed
                    // image stays for 250 ms before the reset.
                    if(current_state == State.TOUCHING)
                    {
                        performClick();
                    }
                    handler.postDelayed(actionUpRunnable, 250);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    updateImgState(State.NORMAL);
                    break;
            }
        }else{
            // Returning false when inactive leaves the gesture to other views; true otherwise
            // keeps the later events of the gesture coming here.
            return false;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        invalidate();
    }

    public void setState(State state)
    {
        updateImgState(state);
    }

    @Override
    public void setEnabled(boolean value)
    {
        if(enabled != value)
        {
            enabled = value;

            // Disabling dims the label to alpha 100 and shows the disabled image; enabling
            // restores full alpha and the NORMAL state, even for a selected button.
            if(!enabled)
            {
                label_paint.setAlpha(100);
                updateImgState(State.DISABLED);
            }else{
                label_paint.setAlpha(255);
                updateImgState(State.NORMAL);
            }
        }

        // Any pending reset is dropped; the runnable also checks enabled itself.
        if(!enabled)
            handler.removeCallbacks(actionUpRunnable);
    }

    public void setTouchEnabled(boolean value)
    {
        touchEnabled = value;
    }

    public void setListener(Listener value)
    {
        listener = value;
    }

    public Bitmap getImage()
    {
        Bitmap image = null;
        switch(current_state)
        {
            case NORMAL:
                image = image_normal;
                break;
            case TOUCHING:
                image = image_touching;
                break;
            case DISABLED:
                image = image_disabled;
                break;
        }

        // For an enabled toggle button selectedState overrides the state lookup; a disabled one
        // still shows its disabled image.
        if(isToggleButton && enabled)
        {
            image = selectedState ? image_touching : image_normal;
        }
        return image;
    }

    public int getImageWidth()
    {
        return image_width;
    }

    public int getImageHeight()
    {
        return image_height;
    }

    public void setImageResources(int normal, int touching, int disabled)
    {
        // Each resource is loaded and scaled to the current target size, replacing the earlier
        // bitmaps without requesting a redraw.
        if(image_width != 0 && image_height != 0)
        {
            image_normal = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), normal), image_width, image_height, true);
            image_touching = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), touching), image_width, image_height, true);
            image_disabled = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), disabled), image_width, image_height, true);
        }
    }

    public void setImageResources(int normal, int touching, int disabled, int width, int height)
    {
        if(width != 0 && height != 0)
        {
            image_width = width;
            image_height = height;
            image_normal = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), normal), image_width, image_height, true);
            image_touching = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), touching), image_width, image_height, true);
            image_disabled = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), disabled), image_width, image_height, true);
        }
    }

    public void setImageBitmaps(Bitmap normal, Bitmap touching, Bitmap disabled)
    {
        // Bitmaps are stored as given, not scaled; centering still uses image_width and
        // image_height rather than the bitmaps' own sizes.
        if(image_width != 0 && image_height != 0)
        {
            image_normal    = normal;
            image_touching  = touching;
            image_disabled  = disabled;
        }
    }

    public void setImageBitmaps(Bitmap normal, Bitmap touching, Bitmap disabled, int width, int height)
    {
        if(width != 0 && height != 0)
        {
            image_width     = width;
            image_height    = height;
            image_normal    = normal;
            image_touching  = touching;
            image_disabled  = disabled;
        }
    }

    public void setNormalImageResource(int normal)
    {
        if(image_width != 0 && image_height != 0)
        {
            image_normal = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), normal), image_width, image_height, true);
            // Redraws only when the replaced image is the one now showing.
            if(current_state == State.NORMAL)
                invalidate();
        }
    }

    public void setTouchingImageResource(int touching)
    {
        if(image_width != 0 && image_height != 0)
        {
            image_touching = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), touching), image_width, image_height, true);
            if(current_state == State.TOUCHING)
                invalidate();
        }
    }

    public void setDisabledImageResource(int disabled)
    {
        if(image_width != 0 && image_height != 0)
        {
            image_disabled = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), disabled), image_width, image_height, true);
            if(current_state == State.DISABLED)
                invalidate();
        }
    }

    public void setLabel(String value)
    {
        label = value;
        // Measures the text once here; onDraw reuses these bounds for horizontal centering.
        label_paint.getTextBounds(label, 0, label.length(), bounds);
    }

    public String getLabel()
    {
        return label;
    }

    public void setIsToggle(boolean value)
    {
        isToggleButton = value;
    }

    /**
     * Reports whether toggle mode is on, not the selection, which getSelectedState returns.
     */
    public boolean isToggled()
    {
        return isToggleButton;
    }

    public void setSelectedState(boolean value)
    {
        selectedState = value;

        // The state follows the selection, except that a disabled button keeps DISABLED.
        if(selectedState)
        {
            updateImgState(enabled ? State.TOUCHING : State.DISABLED);
        }else{
            updateImgState(enabled ? State.NORMAL : State.DISABLED);
        }

        // Invalidates every time because in toggle mode the image depends on selectedState even
        // when current_state is unchanged.
        invalidate();
    }

    public boolean getSelectedState()
    {
        return selectedState;
    }

    public void destroy()
    {
        if(image_normal != null)
        {
            image_normal.recycle();
            image_normal = null;
        }

        if(image_touching != null)
        {
            image_touching.recycle();
            image_touching = null;
        }

        if(image_disabled != null)
        {
            image_disabled.recycle();
            image_disabled = null;
        }

        listener = null;

        // The pending reset is removed before the handler is released.
        handler.removeCallbacks(actionUpRunnable);
        handler = null;
    }

    private void init()
    {
        matrix = new Matrix();
        handler = new Handler();

        label_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        label_paint.setTypeface( Typefaces.get("roboto/roboto-bold.ttf", getContext()));
        // The colour constant has no alpha byte, so it is transparent white until setAlpha(255)
        // makes it opaque.
        label_paint.setColor(0xFFFFFF);
        label_paint.setAlpha(255);
        // Text size is read once from the static TEXT_SIZE, so later changes to it do not reach
        // this button.
        label_paint.setTextSize(ChameleonGraphicButton.TEXT_SIZE);

        bounds = new Rect();
    }

    private void updateImgState(State value)
    {
        // Redraws only on an actual state change.
        if(current_state != value)
        {
            current_state = value;
            invalidate();
        }
    }

    private Runnable actionUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped when disabled so the reset cannot replace the DISABLED image.
            if(enabled)
                updateImgState(State.NORMAL);
        }
    };

    /**
     * Pixel values read by the one-argument constructor, init and onDraw; while unassigned they
     * are zero, giving a zero image size and a zero text size.
     */
    public static int DEFAULT_SIZE;
    public static float TEXT_SIZE;
    public static final int DEFAULT_SIZE_PHONE_DIP = 45;
    public static final int DEFAULT_SIZE_DIP = 60;
    public static final float TEXT_SIZE_PHONE_DIP = 12.0f;
    public static final float TEXT_SIZE_DIP = 16.0f;
    public static enum State { NORMAL, TOUCHING, DISABLED };
}
