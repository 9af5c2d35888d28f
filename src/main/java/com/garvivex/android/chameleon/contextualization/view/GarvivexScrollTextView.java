/*
 * A frame that wraps a single text view in a vertically scrolling view and uses it as a log with
 * the newest entry on top. Each constructor runs init(), so both children exist before any other
 * call. Every text change ends in relayout(), which stretches the text view to fit its lines so
 * the scroll view has content to scroll. After destroy() both children are null, so no other
 * method may be called.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvivex.android.view.GarvivexScrollView;

public class GarvivexScrollTextView extends FrameLayout {

    protected TextView text;
    protected GarvivexScrollView scrollView;

    public GarvivexScrollTextView(Context context){
        super(context);
        init();
    }

    public GarvivexScrollTextView(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }

    public GarvivexScrollTextView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }

    public void addText(String s){
        // Prepends rather than appends: with "a" shown, addText("b") yields "b\na".
        text.setText(s + "\n" + text.getText());
        relayout();
    }

    public void clear(){
        text.setText("");
        relayout();
    }

    public void relayout(){
        int requested_h = getLayoutParams().height;
        // The text view gets the larger of the frame's requested height and its content height:
        // for example, 200 and 15 lines × 16 = 240 give 240.
        int new_h = text.getLineCount() * text.getLineHeight();
        int h = Math.max(requested_h, new_h);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(getLayoutParams().width, h);
        text.setLayoutParams(p);
        requestLayout();
    }

    public void destroy(){
        scrollView.destroy();
        text = null;
        scrollView = null;
    }

    public void setLayoutParams(ViewGroup.LayoutParams p){
        super.setLayoutParams(p);
        // Both children start at the frame's size, and relayout() then gives the text view a
        // height that may be taller.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(new FrameLayout.LayoutParams(p.width,p.height));
        text.setLayoutParams(fl);
        scrollView.setLayoutParams(fl);
        relayout();
    }



    protected void init(){
        text = new TextView(getContext());
        text.setTextSize(12);

        scrollView = new GarvivexScrollView(getContext());
        scrollView.setAllowVerticalScroll(true);
        scrollView.addView(text);

        this.addView(scrollView);
    }
}
