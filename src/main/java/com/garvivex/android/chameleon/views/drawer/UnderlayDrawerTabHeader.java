/*
 * Draws a tab strip for a drawer and turns taps on it into actions. onDraw paints a bottom line, a
 * highlight box under the first tab and centered labels, and at the same time records each label's
 * hit rectangle. onTouchEvent then tests touches against those rectangles. A tap counts only when
 * finger-down and finger-up land in the same rectangle, and its handler starts another screen only
 * when the view's context is an Activity.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.messaging.BugReportingSettingsActivity;
import com.garvivex.android.chameleon.activities.ShoutOutsActivity;
import com.garvivex.android.chameleon.views.UniversalClick;

public class UnderlayDrawerTabHeader extends View {

    //<editor-fold desc="Constants">
    public static  int BOX_WIDTH;
    public static final int BOX_WIDTH_DIP = 112;

    public static  int BOX_HEIGHT;
    public static final int BOX_HEIGHT_DIP = 5;

    public static  int HORIZONTAL_BUTTON_PADDING;
    public static final int HORIZONTAL_BUTTON_PADDING_DIP = 20;

    public static  float TEXT_SIZE;
    public static final float TEXT_SIZE_DIP = 15.0f;

    public static  int VERTICAL_TEXT_OFFSET;
    public static final int VERTICAL_TEXT_OFFSET_DIP = 12;

    public static  int LINE_HEIGHT;
    public static final int LINE_HEIGHT_DIP = 2;

    public static  int SEARCH_BUTTON_SIZE;
    public static final int SEARCH_BUTTON_SIZE_DIP = 20;

    public static  int SEARCH_BUTTON_PADDING;
    public static final int SEARCH_BUTTON_PADDING_DIP = 6;

    //</editor-fold>

    //<editor-fold desc="Fields">
    private boolean all_apps_touched = false;
    /**
     * Records which hit area a finger went down in; the ACTION_UP branch requires the same flag
     * and then resets all four.
     */
    private boolean shout_outs_touched = false;
    private boolean settings_touched = false;
    private boolean search_touched = false;

    private String all_apps_message = "";
    private String folders_message = "";
    private String shortcuts_message = "";
    private String shout_outs_message = "";
    private String settings_message = "";

    /**
     * Hit areas for touch handling, filled in by onDraw, so before the first draw they are empty
     * RectFs that contain no point.
     */
    private RectF all_apps_rect;
    private RectF search_rect;
    private RectF shout_outs_rect;
    private RectF settings_rect;

    private Bitmap search_bitmap;

    private Paint text_paint;
    private Paint line_paint;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public UnderlayDrawerTabHeader(Context context) {
        super(context);
        init();
    }
    //</editor-fold>

    //<editor-fold desc="Events">

    @Override
    public void onDraw(Canvas canvas){

        int w = this.getWidth();
        int h = this.getHeight();

        int x_actual = 0;

        //Bottom line and the highlight box under the first tab
        canvas.drawRect(0, h - LINE_HEIGHT, w, h, line_paint);
        canvas.drawRect(0, h - BOX_HEIGHT, BOX_WIDTH, h, line_paint);

        //Draw the menu items.

        //All Apps Header

        float test_width = text_paint.measureText(all_apps_message);
        // Centers the label in the box: with BOX_WIDTH 112 and a 60 px label, (112 - 60) * 0.5 =
        // 26, so the text starts 26 px into the box; a label wider than the box gives a negative
        // offset and spills to the left.
        int x_offset = Math.round(((BOX_WIDTH - test_width) * 0.5f));

        canvas.drawText(all_apps_message, x_actual + x_offset, h - VERTICAL_TEXT_OFFSET, text_paint);

        // The hit area covers the whole view height, not just the text, so a tap anywhere above
        // the label counts.
        all_apps_rect.left = x_actual;
        all_apps_rect.top = 0.0f;
        all_apps_rect.right = x_actual + BOX_WIDTH;
        all_apps_rect.bottom = h;
        // Advances to the next tab: with BOX_WIDTH 112 and padding 20, settings starts at x = 132.
        x_actual += BOX_WIDTH + HORIZONTAL_BUTTON_PADDING;

        //Settings
        test_width = text_paint.measureText(settings_message);
        x_offset = Math.round(((BOX_WIDTH - test_width) * 0.5f));

        canvas.drawText(settings_message, x_actual + x_offset, h - VERTICAL_TEXT_OFFSET, text_paint);

        settings_rect.left = x_actual;
        settings_rect.top = 0.0f;
        settings_rect.right = x_actual + BOX_WIDTH;
        settings_rect.bottom = h;

        x_actual += BOX_WIDTH + HORIZONTAL_BUTTON_PADDING;

    }

    @Override
    public boolean onTouchEvent(MotionEvent e){

        float x = e.getX();
        float y = e.getY();

        // Masking drops the pointer index bits so multi-touch actions compare equal to their base
        // constants.
        int action_mask = e.getAction() & MotionEvent.ACTION_MASK;

        switch(action_mask) {

            case MotionEvent.ACTION_DOWN:

                // Only the first matching area is marked, checked in this order.
                if (all_apps_rect.contains(x,y)){
                    all_apps_touched = true;
                } else if (shout_outs_rect.contains(x,y)){
                    shout_outs_touched = true;
                } else if (search_rect.contains(x,y)){
                    search_touched = true;
                } else if (settings_rect.contains(x,y)){
                    settings_touched = true;
                }

                // Returning true on ACTION_DOWN is what makes the view receive the later MOVE and
                // UP events of the gesture.
                return true;

            case MotionEvent.ACTION_UP:

                // Example: down inside settings and up inside all apps fires nothing, because
                // all_apps_touched is false and settings_rect does not contain the up point.
                if (all_apps_touched && all_apps_rect.contains(x,y)){
                    handleAllAppsPressed();
                } else if (shout_outs_touched && shout_outs_rect.contains(x,y)){
                    UniversalClick.get().click();
                    handleShoutOutsPressed();
                } else if (search_touched && search_rect.contains(x,y)){
                    UniversalClick.get().click();
                    handleSearchPressed();
                } else if (settings_touched && settings_rect.contains(x,y)){
                    UniversalClick.get().click();
                    handleSettingsPressed();
                }

                // Flags are cleared whether or not a handler ran, so the next gesture starts
                // fresh.
                all_apps_touched = false;
                shout_outs_touched = false;
                settings_touched = false;
                search_touched = false;

                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                return true;

            case MotionEvent.ACTION_MOVE:
                return true;
        }

        return true;
    }

    //</editor-fold>

    //<editor-fold desc="Public Methods">
    public void destroy(){

    }
    //</editor-fold>

    //<editor-fold desc="Private Helpers">
    private void init(){
        this.all_apps_message = Resources.getString(this.getContext(), R.string.all_apps);
        this.shout_outs_message = Resources.getString(this.getContext(), R.string.shout_outs);
        this.settings_message = Resources.getString(this.getContext(), R.string.settings);

        this.search_bitmap = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), R.drawable.search_normal), SEARCH_BUTTON_SIZE, SEARCH_BUTTON_SIZE, true);

        line_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        line_paint.setStyle(Paint.Style.FILL);
        // Packed ARGB color shared by the bottom line and the highlight box.
        line_paint.setColor(-13388315);

        text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text_paint.setStyle(Paint.Style.FILL);
        text_paint.setColor(Color.WHITE);

        text_paint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf",this.getContext()));
        // TEXT_SIZE is read once here, so it must hold its pixel value before construction and
        // later changes do not reach an existing view.
        text_paint.setTextSize(TEXT_SIZE);

        all_apps_rect = new RectF();
        settings_rect = new RectF();
        shout_outs_rect = new RectF();
        search_rect = new RectF();
    }

    private void handleAllAppsPressed(){
    }

    /**
     * Launches only when the context is an Activity; with any other context the tap does nothing.
     */
    private void handleShoutOutsPressed(){
        Context c = this.getContext();
        if (c instanceof Activity){
            Activity ac = (Activity)c;
            Intent intent = new Intent(ac, ShoutOutsActivity.class);
            ac.startActivity(intent);
        }
    }

    private void handleSettingsPressed(){
        Context c = this.getContext();
        if (c instanceof Activity){
            Activity ac = (Activity)c;
            Intent intent = new Intent(ac, BugReportingSettingsActivity.class);
            ac.startActivity(intent);
        }
    }

    private void handleSearchPressed(){
        Context c = this.getContext();
        if (c instanceof Activity){
            Activity ac = (Activity)c;
            // Implicit intent by action string; if no installed app handles it, startActivity
            // throws ActivityNotFoundException.
            Intent intent = new Intent("android.search.action.GLOBAL_SEARCH");
            ac.startActivity(intent);
        }
    }
    //</editor-fold>
}
