/*
 * Draws two hint arrows side by side, centred horizontally at the top of the view, with a short
 * text message below each. The gap between the arrows is three quarters of
 * DashboardEditShelf.ACTUAL_BUTTON_WIDTH. Each message is shifted by its own horizontal offset,
 * and the wallpapers message is pulled back from the right edge when it would run off the view.
 * Text size and arrow size come from non-final statics that init reads once, so they must be set
 * before the view is constructed.
 */
package com.garvivex.android.chameleon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.editheader.DashboardEditShelf;

public class DashboardEditShelfHintsView extends View {
    public static final float TEXT_SIZE_DIP = 20f;
    public static final float TEXT_SIZE_PHONE_DIP = 14f;

    public static final int ARROW_SIZE_DIP = 100;
    public static final int ARROW_SIZE_PHONE_DIP = 50;

    public static final int ARROWS_VERTICAL_TEXT_PADDING_DIP = 10;
    public static final int ARROWS_VERTICAL_TEXT_PADDING_PHONE_DIP = 10;

    public static final int WIDGETS_HINT_HORIZONTAL_OFFSET_DIP = -70;
    public static final int WIDGETS_HINT_HORIZONTAL_OFFSET_PHONE_DIP = -40;

    public static final int WALLPAPERS_HINT_HORIZONTAL_OFFSET_DIP = 0;
    public static final int WALLPAPERS_HINT_HORIZONTAL_OFFSET_PHONE_DIP = -40;

    public static float TEXT_SIZE;
    public static int ARROW_SIZE;
    public static int ARROWS_VERTICAL_TEXT_PADDING;
    public static int WIDGETS_HINT_HORIZONTAL_OFFSET;
    public static int WALLPAPERS_HINT_HORIZONTAL_OFFSET;

    private Paint label_paint;
    private Bitmap widgetsArrow;
    private Bitmap wallpapersArrow;
    private String widgetsMessage;
    private String wallpapersMessage;

    public DashboardEditShelfHintsView(Context context){
        super(context);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas){
        int total_height = getHeight();
        int total_width = getWidth();

        // For example, width 1000, arrows 100 px each and a gap of 75 give a total of 275, so the
        // arrows start at round(362.5) = 363. The wallpapers arrow then starts at 363 + 100 + 75 =
        // 538.
        int arrows_message_padding = Math.round(DashboardEditShelf.ACTUAL_BUTTON_WIDTH * 0.75f);
        int total_arrows_width = widgetsArrow.getWidth() + wallpapersArrow.getWidth() + arrows_message_padding;

        //draw arrows in the center
        int arrows_start_x_pos = Math.round((total_width - total_arrows_width) * 0.5f);

        canvas.drawBitmap(widgetsArrow, arrows_start_x_pos, 0, null);
        canvas.drawBitmap(wallpapersArrow, arrows_start_x_pos + widgetsArrow.getWidth() + arrows_message_padding, 0, null);

        //draw messages underneath
        int x_pos = arrows_start_x_pos + WIDGETS_HINT_HORIZONTAL_OFFSET;
        // drawText takes a baseline, so this is the baseline of the text placed below the arrows.
        int y_pos = widgetsArrow.getHeight() + ARROWS_VERTICAL_TEXT_PADDING;
        canvas.drawText(widgetsMessage, x_pos, y_pos, label_paint);
        x_pos = arrows_start_x_pos + widgetsArrow.getWidth() + arrows_message_padding + WALLPAPERS_HINT_HORIZONTAL_OFFSET;

        int text_width = (int)Math.ceil(label_paint.measureText(wallpapersMessage));

        //make sure it doesn't draw off screen
        if(x_pos + text_width >= total_width){
            x_pos = total_width - text_width - ChameleonActivity.convertFromDipToPixels(20);
        }

        canvas.drawText(wallpapersMessage, x_pos, y_pos, label_paint);
    }

    private void init(){
        widgetsMessage = Resources.getString(getContext(), R.string.widgets_hint);
        wallpapersMessage = Resources.getString(getContext(), R.string.wallpapers_hint);

        label_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        label_paint.setTypeface(Typefaces.get("roboto/roboto-regular.ttf", getContext()));
        // 0xFFFFFF has zero alpha, so the setAlpha call that follows is what makes the text opaque
        // white.
        label_paint.setColor(0xFFFFFF);
        label_paint.setAlpha(255);
        label_paint.setTextSize(TEXT_SIZE);


        // Both arrows are scaled to an ARROW_SIZE square with filtering. A zero ARROW_SIZE makes
        // createScaledBitmap throw.
        widgetsArrow = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), R.drawable.arrow_widget), ARROW_SIZE, ARROW_SIZE, true);
        wallpapersArrow = Bitmap.createScaledBitmap(Resources.getBitmap(getContext(), R.drawable.arrow_wallpaper), ARROW_SIZE, ARROW_SIZE, true);
    }
}
