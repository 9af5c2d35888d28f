/*
 * Draws a prompt that is centered in the view: an image scaled into a centered rectangle, with a
 * white label centered horizontally beneath it. The label text and paint are set once at
 * construction. The bitmap is decoded on the first draw.
 */
package com.garvivex.android.chameleon.views.dashboards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.utils.RectUtils;

public class DasboardEditTeachPromptView extends View {

    private String label = "";
    private Bitmap bg_img;
    private Paint text_paint;

    public DasboardEditTeachPromptView(Context context) {
        super(context);
        init();
    }

    private void init() {
        label = Resources.getString(getContext(),R.string.hold_message);
        text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text_paint.setColor(Color.WHITE);
        text_paint.setTypeface(Typefaces.get("roboto/roboto-medium.ttf",getContext()));
        text_paint.setTextSize(ChameleonActivity.convertTextSizeFromDipToPixels(18));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is decoded lazily on the first draw and then reused on every later draw.
        if(bg_img == null)
            bg_img = BitmapFactory.decodeResource(getResources(), R.drawable.touch_to_edit_dashboard);
        Rect full_rect = new Rect(0,0,getWidth(),getHeight());
        Rect img_rect = new Rect(0, 0, bg_img.getWidth(), bg_img.getHeight());
        Rect final_rect = RectUtils.getCenteredRectOver(full_rect, img_rect);
        // A null source rect draws the whole bitmap, scaled into the centered destination rect.
        canvas.drawBitmap(bg_img, null, final_rect, null);
        float text_width = text_paint.measureText(label);
        float text_ascent = text_paint.ascent();
        // The paint's ascent is negative, so subtracting it moves the baseline down by the text's
        // ascent height. This puts the top of the glyphs at the image's bottom edge, plus an 18
        // dip gap.
        canvas.drawText(label,full_rect.centerX() - (text_width / 2),final_rect.bottom - text_ascent + ChameleonActivity.convertTextSizeFromDipToPixels(18),text_paint);

    }
}
