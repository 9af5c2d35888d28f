/*
 * Draws multi-line text into a rectangle on a Canvas, one line per newline-separated piece,
 * aligned left, right or centre. It first counts how many whole lines fit in the rectangle's
 * height, using ascent plus descent as the line height, drops the rest, and then draws each kept
 * line on its own baseline.
 */
package com.garvivex.android.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class CanvasUtils {

    public enum TextAlign{
        LEFT,
        RIGHT,
        CENTER
    }

    public static void drawText(Canvas canvas, String text, Rect draw_within_rect, Paint paint, TextAlign align){
        // Splits on LF or CRLF, and lines wider than the rectangle are not wrapped.
        String[] lines = text.split("\\r?\\n");
        float line_height = (paint.ascent() * -1) + paint.descent();
        int draw_lines = 0;
        int cursor = 0;
        // A line counts only if it fits strictly inside the height; for example, line height 20 in
        // a 50 px rectangle fits 2 lines (cursor 0, then 20, then 40, and 60 fails).
        while(cursor + line_height < draw_within_rect.height() && draw_lines < lines.length){
            draw_lines++;
            if(cursor + line_height < draw_within_rect.height()){
                cursor+=line_height;
            }else{
                break;
            }
        }
        int y_cursor = draw_within_rect.top;
        int x_cursor = draw_within_rect.left;
        for(int i = 0; i < draw_lines; i++){
            // Each line moves down by its ascent to reach the baseline and by its descent
            // afterwards, with int truncation at both steps.
            y_cursor = (int)(y_cursor - paint.ascent());
            int x_position = x_cursor;
            if(align == TextAlign.CENTER){
                x_position = draw_within_rect.centerX()-(int)(paint.measureText(lines[i]) * 0.5f);
            }else if(align == TextAlign.RIGHT){
                x_position = draw_within_rect.right-(int)paint.measureText(lines[i]);
            }
            canvas.drawText(lines[i], x_position , y_cursor, paint);
            y_cursor = (int)(y_cursor + paint.descent());
        }

        Log.d("test","Draw Lines:" + draw_lines);
    }

    public static void drawText(Canvas canvas, String text, Rect draw_within_rect, Paint paint){
        drawText(canvas,text,draw_within_rect,paint,TextAlign.LEFT);
    }

}
