/*
 * Draws a row of equal-width text tabs above a coloured bottom line and reports which tab the user
 * picks. onDraw lays out the tabs, shortens and fades labels that don't fit, and stores each tab's
 * rectangle in tabRects. onTouchEvent hit-tests against those stored rectangles, so touches work
 * only after a draw. Pressing highlights the tab under the finger, and lifting makes it active and
 * passes its label to the Listener. A second finger or a cancel abandons the gesture until the
 * next down.
 */
package com.garvivex.android.chameleon.views.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.utils.TextPaintUtils;

import java.util.ArrayList;

public class TabbedHeader extends View {

    public interface Listener{
        public void onTabSelected(String id);
    }

    public static final int LINE_HEIGHT_DIP = 2;
    /**
     * These sizes and TEXT_SIZE are read by onDraw and init but are never assigned in this class.
     */
    public static int LINE_HEIGHT;
    public static int TEXT_PADDING;
    public static int DEFAULT_HEIGHT;
    public static final int PHONE_HEIGHT_DIP = 40;
    public static final int LARGE_HEIGHT_DIP = 60;
    public static final int SMALL_HEIGHT_DIP = 60;
    public static final float PHONE_TEXT_SIZE_DIP = 14;
    public static final float LARGE_TEXT_SIZE_DIP = 18;
    public static final float SMALL_TEXT_SIZE_DIP = 18;
    public static final int TEXT_PADDING_DIP = 10;
    public static float TEXT_SIZE;

    private Listener listener;
    private ArrayList<String> tabs;

    private Rect[] tabRects;
    /**
     * Index of the tab drawn filled. setActiveTab does not range-check it, but
     * dispatchOnTabSelected does.
     */
    private int activeTab = 0;
    /**
     * Index of the tab under the finger during a press, or -1 when there is none.
     */
    private int touchingTab = -1;
    /**
     * Set by a second pointer or a cancel. onTouchEvent then ignores events and returns false
     * until the next ACTION_DOWN.
     */
    private boolean touchCancelled = false;

    private Paint default_fill_paint;
    private Paint separator_fill_paint;
    private Paint selected_fill_paint;

    private Paint text_paint;

    public TabbedHeader(Context context) {
        super(context);
        init();
    }

    public void setListener(Listener value){
        this.listener = value;
    }

    /**
     * Called only after a tap selects a tab, never from setActiveTab. It passes the label rather
     * than the index and skips out-of-range indexes.
     */
    private void dispatchOnTabSelected(){
        if(listener != null && tabs != null){
            if(activeTab > -1 && activeTab < tabs.size()) {
                listener.onTabSelected(tabs.get(activeTab));
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        int width = this.getWidth();
        int height = this.getHeight();

        // Vertical centre of the area above the bottom line, used to place the text.
        int middle = Math.round((height-LINE_HEIGHT) * 0.5f);

        // Width is split evenly with truncation, e.g. 1000 px over 3 tabs gives 333 each and
        // leaves 1 px blank at the right.
        int tab_width = tabs != null ? (int)((float)width / (float)tabs.size()) : 0;

        int available_text_width = tab_width - TEXT_PADDING;

        int x_offset = 0;

        int bottom = height;
        // Draws a LINE_HEIGHT strip along the bottom across the full width, in the active colour.
        canvas.drawRect(0,bottom - LINE_HEIGHT,width,bottom, default_fill_paint);


        if(tabs != null && tabs.size() > 0){

            for(int i = 0; i < tabs.size(); i++){
                String tab = tabs.get(i);
                boolean shortened = false;

                if(tab != null){

                    float text_width = text_paint.measureText(tab);


                    // Drops one character at a time until the label fits, but never trims below 4
                    // characters, even if it is still too wide.
                    while(text_width > available_text_width && tab.length() >= 5) {
                        tab = tab.substring(0,tab.length() - 1);
                        shortened = true;
                        text_width = text_paint.measureText(tab);
                    }

                    if(i > 0){
                        canvas.drawRect(x_offset,0, x_offset + 1,bottom,separator_fill_paint);
                    }

                    // The pressed tab gets a translucent fill. The active tab is painted after it
                    // in the opaque colour, so pressing the active tab shows no change.
                    if(i == touchingTab){

                        canvas.drawRect(x_offset,0, (x_offset + tab_width),bottom,selected_fill_paint);

                    }

                    if(i == activeTab){
                        canvas.drawRect(x_offset,0, (x_offset + tab_width),bottom,default_fill_paint);

                    }

                    // Centres the label, e.g. a 100 px label in a 360 px tab starts 130 px in.
                    int text_offset = Math.round((tab_width - text_width) * 0.5f);

                    // A trimmed label fades from opaque white at 90% of its width to transparent
                    // at its end. The shader is cleared otherwise because one paint is shared by
                    // all tabs.
                    if(shortened){

                        // fade out the end of a shortened label
                        int[] colours = new int[]{0xffffffff, 0xffffffff, 0x00ffffff};
                        float[] positions = new float[]{0, 0.9f, 1};

                        LinearGradient text_gradient = new LinearGradient(x_offset + text_offset, 0, x_offset + text_offset + text_width, 0, colours, positions, Shader.TileMode.CLAMP);



                        text_paint.setShader(text_gradient);
                    }else{
                        text_paint.setShader(null);
                    }

                    canvas.drawText(tab, ((float)x_offset + text_offset), TextPaintUtils.getAlignCenter(text_paint,middle),  text_paint);

                    Rect tabRect = new Rect();
                    tabRect.left = x_offset;
                    tabRect.top = 0;
                    tabRect.right = x_offset + tab_width;
                    tabRect.bottom = bottom;

                    // Hit rects are refreshed on every draw; a null label gets no rect and takes
                    // no width.
                    tabRects[i] = tabRect;

                    x_offset = x_offset + tab_width;

                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean r = false;

        // a new gesture ends any earlier multi-touch cancel
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchCancelled = false;
        }

        if(!touchCancelled) {
            int x = Math.round(event.getX());
            int y = Math.round(event.getY());

            int action = event.getAction();

            int actionMasked = action & MotionEvent.ACTION_MASK;

            switch(actionMasked) {
                // ACTION_DOWN falls through to the move case, so the first touch also picks the
                // tab under the finger.
                case MotionEvent.ACTION_DOWN:
                    touchCancelled = false;

                case MotionEvent.ACTION_MOVE:

                    int currentTouchingTab = -1;

                    if (tabRects != null && tabRects.length > 0) {

                        for (int i = 0; i < tabRects.length; i++) {
                            Rect tabRect = tabRects[i];

                            if (tabRect != null) {
                                if (tabRect.contains(x, y)) {
                                    currentTouchingTab = i;
                                    break;
                                }
                            }
                        }
                    }

                    // Redraws only when the pressed tab changes.
                    if (currentTouchingTab != touchingTab) {
                        touchingTab = currentTouchingTab;
                        this.invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Lifting outside every tab leaves the active tab unchanged and notifies
                    // nobody.
                    if(touchingTab != -1){
                        activeTab = touchingTab;
                        touchingTab = -1;
                        dispatchOnTabSelected();
                    }
                    this.invalidate();
                    break;

                case MotionEvent.ACTION_CANCEL:
                // A second finger is handled like a cancel: the press is dropped and no tab is
                // selected.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchCancelled = true;
                    touchingTab = -1;
                    this.invalidate();
                default:
                    break;

            }

            r = true;

        }

        return r;
    }

    /**
     * Null or empty lists are ignored and the old tabs kept. A new list gets a fresh rect array,
     * so touches find no tab until the next draw.
     */
    public void setTabs(ArrayList<String> value){
        if(value != null && value.size() > 0) {
            this.tabs = value;

            tabRects = new Rect[tabs.size()];

            this.invalidate();
        }
    }

    /**
     * Moves the highlight without calling the listener.
     */
    public void setActiveTab(int value){
        if(value != activeTab) {
            activeTab = value;
            this.invalidate();
        }
    }

    public int getActiveTab(){
        return activeTab;
    }

    public void destroy(){

    }

    private void init(){

        // The active tab and the bottom line share this opaque blue; the pressed fill is the same
        // blue at low alpha.
        default_fill_paint = new Paint();
        default_fill_paint.setStyle(Paint.Style.FILL);
        default_fill_paint.setColor(0xff33b5e5);

        selected_fill_paint = new Paint();
        selected_fill_paint.setStyle(Paint.Style.FILL);
        selected_fill_paint.setColor(0x4433b5e5);

        text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text_paint.setStyle(Paint.Style.FILL);
        text_paint.setColor(0xffffffff);

        text_paint.setTypeface(Typefaces.get("roboto/roboto-bold.ttf",this.getContext()));
        text_paint.setTextSize(TEXT_SIZE );

        separator_fill_paint = new Paint();
        separator_fill_paint.setStyle(Paint.Style.FILL);
        separator_fill_paint.setColor(0x20ffffff);

    }

}
