/*
 * A vertical panel with a fixed "Context:" heading above a scrolling text area. It takes output
 * through IOutputView by passing addText and clear straight to that text area. Each time its
 * bounds change, it resizes the text area to fill the width and all the height below the heading.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContextView extends LinearLayout implements IOutputView{

    private TextView title;
    private GarvivexScrollTextView text;
    
    public ContextView(Context context) {
        super(context);
        init();
    }
    
    public ContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ContextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        
        // super lays out the children first, so title.getHeight() below returns the heading's
        // laid-out height.
        super.onLayout(changed, left, top, right, bottom);
        
        // setLayoutParams asks for another layout. This guard stops that from repeating when the
        // panel's own bounds have not changed.
        if(changed){
            int title_height = title.getHeight();
            // For example, a 600-pixel panel with a 50-pixel heading gives the text area 550
            // pixels.
            int text_height = (bottom-top) - title_height;
            
            int text_width = (right-left);
            
            text.setLayoutParams(new LinearLayout.LayoutParams(text_width,text_height));
        }
    }
    
    @Override
    public void addText(String text) {
        this.text.addText(text);
    }
    
    @Override
    public void clear() {
        this.text.clear();
    }
    
    private void init(){
        
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.rgb(70,70,70));
        
        title = new TextView(getContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(28);
        title.setText("Context:");
        addView(title);
        
        text = new GarvivexScrollTextView(getContext());
        // 200 by 200 is only a starting size, replaced at the first changed layout.
        text.setLayoutParams(new ViewGroup.LayoutParams(200,200));
        addView(text);
    }
    
}
