/*
 * A vertical column with a "Controls:" heading and four buttons. The two clear buttons call
 * clear() on whichever IOutputView was handed in through setLogView or setContextView. Each
 * handler reads its field when clicked, so views can be set or replaced at any time after
 * construction.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ControlsView extends LinearLayout {
    
    private TextView title;
    private Button changedButton;
    private Button mightHaveChangedButton;
    private Button clearLogButton;
    private Button clearContextButton;
    
    /**
     * Both stay null until their setters are called. Until then the clear buttons do nothing.
     */
    private IOutputView logView,contextView;
    public void setLogView(IOutputView view){
        logView = view;
    }
    public void setContextView(IOutputView view){
        contextView = view;
    }
    
    public ControlsView(Context context) {
        super(context);
        init();
    }
    
    public ControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ControlsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.rgb(80,80,80));
        // setPadding takes pixels, so the 5-pixel sides and bottom do not scale with screen
        // density.
        setPadding(5,0,5,5);
        
        title = new TextView(getContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(28);
        title.setText("Controls:");
        addView(title);
        
        changedButton = new Button(getContext());
        changedButton.setText("Changed");
        changedButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
        addView(changedButton);
        
        mightHaveChangedButton = new Button(getContext());
        mightHaveChangedButton.setText("Maybe Changed");
        mightHaveChangedButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            }
        });
        addView(mightHaveChangedButton);
        
        clearLogButton = new Button(getContext());
        clearLogButton.setText("<- Clear Log");
        clearLogButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Guards the case where no log view has been set yet.
                if(logView != null){
                    logView.clear();
                }
            }
        });
        addView(clearLogButton);
        
        clearContextButton = new Button(getContext());
        clearContextButton.setText("Clear Context ->");
        clearContextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Guards the case where no context view has been set yet.
                if(contextView != null){
                    contextView.clear();
                }
            }
        });
        addView(clearContextButton);
    }
    
    
    
}
