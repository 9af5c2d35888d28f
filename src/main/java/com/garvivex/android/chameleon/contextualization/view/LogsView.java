/*
 * A vertical panel with a fixed "Log:" heading above a scrolling text area. It takes output
 * through IOutputView by passing addText and clear straight to that text area. When its bounds
 * change, it gives the text area the full width and the height left under the heading.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LogsView extends LinearLayout implements IOutputView{

    private TextView title;
    private GarvivexScrollTextView text;
    
    public LogsView(Context context) {
        super(context);
        init();
    }
    
    public LogsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public LogsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // The children are laid out first, so the heading's height is known by the time the guard
        // below runs.
        super.onLayout(changed, left, top, right, bottom);
        
        // The guard stops a layout loop, because setLayoutParams triggers another pass that
        // reports no change when the panel's size is the same.
        if(changed){
            int title_height = title.getHeight();
            // For example, a 400-pixel panel with a 50-pixel heading leaves 350 pixels for the
            // text.
            int text_height = (bottom-top) - title_height;
            
            int text_width = (right-left);
            
            text.setLayoutParams(new LinearLayout.LayoutParams(text_width,text_height));
        }
    }
    
    @Override
    public void addText(String text){
        this.text.addText(text);
    }
    
    @Override
    public void clear(){
        this.text.clear();
    }
    
    private void init(){
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.rgb(90,90,90));
        
        title = new TextView(getContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(28);
        title.setText("Log:");
        addView(title);
        
        text = new GarvivexScrollTextView(getContext());
        // A placeholder 200 by 200 size, replaced at the first changed layout.
        text.setLayoutParams(new ViewGroup.LayoutParams(200,200));
        addView(text);
    }
    
    
}
