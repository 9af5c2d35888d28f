/*
 * Provides a vertical three-row picker: a previous, a selected and a next value, with blue lines
 * framing the selected row. It cycles through either an integer range from minValue to maxValue
 * or, when useStringArray is set, the strings in data. Numeric mode keeps the prevValue,
 * currentValue and nextValue triple, and string mode keeps the prevIndex, currentIndex and
 * nextIndex triple. update shifts all three together with wraparound, and updateUI rewrites the
 * three TextViews from whichever triple is active. Touches go through a GestureDetector, and
 * holding a finger down starts a Handler loop that repeats the step every scrollingDelay ms until
 * release, cancel or ensureTouchCyclesCancelled.
 */
package com.garvivex.android.chameleon.views.contextualization;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

import java.util.ArrayList;

public class TimeFlipperView extends LinearLayout implements GestureDetector.OnGestureListener 
{
	public static final String TAG = "ChameleonDebug.TimeFlipperView";

	private TextView prevTimeView;
	private TextView selectedTimeView;
	private TextView nextTimeView;
	
	private View blueLineTop;
	private View blueLineBottom;
	
	private ArrayList<String> data;
	
	private GestureDetector gestureDetector;
		
	public static final String AM = "AM";
	public static final String PM = "PM";
		
	private int minValue = 0;
	private int maxValue = 0;
	
	/**
	 * These are the starting values before any range is set. setMinValue and setMaxValue do not
	 * recompute them; only setTimeValues does.
	 */
	public int currentValue = minValue + 1;
	public int prevValue = minValue;
	public int nextValue = minValue + 2;
	
	public int currentIndex = 0;
	public int prevIndex = 0;
	public int nextIndex = 0;
	
	/**
	 * In string mode, updateUI calls data.get with the three indices, so data must be supplied
	 * before the next updateUI.
	 */
	public boolean useStringArray = false;
	
	public boolean useTwoDigitsTime = false;

	/**
	 * Gives the milliseconds between repeated steps while a finger is held. At 0, onDown never
	 * schedules the repeat loop.
	 */
	public int scrollingDelay = 0;
	
	public float FONTSIZE = 45.0f;
	/**
	 * Divides the 45 base size by the value ChameleonActivity returns for 0.8, giving the value
	 * getStyledTextView passes to TextView.setTextSize.
	 */
	private float FONTSIZE_DIP = FONTSIZE / ChameleonActivity.convertTextSizeFromDipToPixels(0.8f);

	private OnClickListener arrowClickListener =  new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Ids 99 and 100 step back one value and ids 101 and 102 step forward; any other id
			// does nothing.
			if(v.getId() == 99 || v.getId() == 100)
			{
				update(true);
			}
			else if(v.getId() == 101 || v.getId() == 102)
			{
				update(false);
			}
			
		}
	};
	
	/**
	 * Only ids 100 and 101 react here. Returning true consumes the long press, so Android does not
	 * also deliver onClick for it.
	 */
	private OnLongClickListener arrowLongClickListener = new OnLongClickListener() 
    {
		
		@Override
		public boolean onLongClick(View v) 
		{
			ImageButton button = (ImageButton)v;

			if (button.getId() == 100)
			{
				update(true);
			}
			else if (button.getId() == 101)
			{
				update(false);
			}
			return true;
		}
	};

    /**
     * Passed to update by the repeat loop: true steps back, false steps forward.
     */
    private boolean quick_scroll_direction = false;//false = down, true = up
    private Handler touch_handler = new Handler();
    /**
     * Posted 500 ms after a press. It hands off to quick_scroll_runnable, which re-posts itself
     * every scrollingDelay ms, so only removeCallbacks stops the cycle.
     */
    private Runnable start_quick_scroll_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            touch_handler.post(quick_scroll_runnable);
        }
    };

    private Runnable quick_scroll_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            update(quick_scroll_direction);
            touch_handler.postDelayed(quick_scroll_runnable, scrollingDelay);
        }
    };

	public TimeFlipperView(Context context) 
	{
		super(context);
		init();
	}

    /**
     * Returns the displayed text, such as "05" or "PM", not a number.
     */
    public String getSelectedTimeValue()
    {
        String r = selectedTimeView.getText().toString();
        return r;
    }

    /**
     * Only affects the numeric triple, so in string mode the shown text does not change.
     */
    public void setSelectedTimeValue(int value)
    {
        setTimeValues(value);
        updateUI();
    }

    /**
     * Switches the picker to string values. It shrinks the selected text by the converted size of
     * 6, adds 4.4 dip to its top and bottom padding, and selects the first entry.
     */
    public void setAmPmStringValues(ArrayList<String> value)
    {
        data = value;
        float textsize = ChameleonActivity.convertTextSizeFromDipToPixels(6);
        selectedTimeView.setTextSize(FONTSIZE_DIP - textsize);

        int toppadding = selectedTimeView.getPaddingTop() + Math.round(ChameleonActivity.convertFromDipToPixels(4.4f));
        int bottompadding = selectedTimeView.getPaddingBottom() + Math.round(ChameleonActivity.convertFromDipToPixels(4.4f));
        int leftpadding = selectedTimeView.getPaddingLeft();
        int rightpadding = selectedTimeView.getPaddingRight();
        selectedTimeView.setPadding(leftpadding, toppadding, rightpadding, bottompadding);

        setIndexValues(0);

        updateUI();
    }

    /**
     * The current triple is not recomputed, so call setSelectedTimeValue after changing the range
     * for the neighbours to wrap at the new bounds.
     */
    public void setMinValue(int value)
    {
        minValue = value;
        updateUI();
    }

    public void setMaxValue(int value)
    {
        maxValue = value;
        updateUI();
    }

    /**
     * Returns the first index whose entry contains the text, or -1 if none does or the list is
     * empty. For example, "PM" in ["AM","PM"] gives 1.
     */
    public int getAmPmIndex(String value)
    {
        int found = -1;
        if (data != null && data.size() > 0)
        {
            for (int i = 0; i < data.size(); i++)
            {
                String item = data.get(i);
                if (item.contains(value))
                {
                    found = i;
                    break;
                }

            }

        }
        return found;
    }

    public void setAmPmSelectedValue(int value)
    {
        setIndexValues(value);
    }

    /**
     * Neighbours wrap around the list. With two entries, 0 gives previous 1 and next 1, and 1
     * gives previous 0 and next 0. Without a list, only the UI refresh happens.
     */
    protected void setIndexValues(int value)
	{
		if (data != null)
		{
			if (data.size() > 0)
			{
                currentIndex = value;
                int minIndex = 0;
                int maxIndex = data.size() - 1;
                if (value - 1 < minIndex)
                    prevIndex = maxIndex;
                else
                    prevIndex = currentIndex - 1;

                if (value + 1 > maxIndex)
                    nextIndex = minIndex;
                else
                    nextIndex = currentIndex + 1;
			}
		}
		updateUI();
	}

    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 5;

    private static final int SCHROLL_MIN_DISTANCE = 20;

    /**
     * Neighbours wrap at the range ends. With min 1 and max 12, value 12 gives previous 11 and
     * next 1, and value 1 gives previous 12 and next 2.
     */
    protected void setTimeValues(int value)
	{
        currentValue = value;
     
        if (value - 1 < minValue)
            prevValue = maxValue;
        else
            prevValue = currentValue -1;

        if (value + 1 > maxValue)
            nextValue = minValue;
        else
            nextValue = currentValue + 1;

	}

    /**
     * TextView.setTextSize(float) takes scaled-pixel units. The size is also stored in
     * FONTSIZE_DIP, replacing the computed default.
     */
    public void setTextSize(float size)
    {
        FONTSIZE_DIP = size;

        prevTimeView.setTextSize(FONTSIZE_DIP);
        prevTimeView.invalidate();

        selectedTimeView.setTextSize(FONTSIZE_DIP);
        selectedTimeView.invalidate();

        nextTimeView.setTextSize(FONTSIZE_DIP);
        nextTimeView.invalidate();

        invalidate();
    }
	
	/**
	 * Child order is previous, line, selected, line, next. The view itself listens to the gesture
	 * detector.
	 */
	protected void init()
	{
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		int alpha = 255;
		int red = 3;
		int green = 115;
		int blue = 177;
		int color = Color.argb(alpha, red, green, blue);

		int width = ChameleonActivity.convertFromDipToPixels(76);
		int height = ChameleonActivity.convertFromDipToPixels(2);
		
		blueLineTop = new View(getContext());  
		blueLineTop.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		blueLineTop.setBackgroundColor(color);
		blueLineTop.setPadding(0,0,0,0);
		
		blueLineBottom = new View(getContext());  
		blueLineBottom.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		blueLineBottom.setBackgroundColor(color);
		blueLineBottom.setPadding(0,0,0,0);
		
		LinearLayout.LayoutParams display = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		prevTimeView = getStyledTextView(FONTSIZE_DIP, Color.GRAY, false);
		prevTimeView.setGravity(Gravity.CENTER);
        prevTimeView.setLayoutParams(display);
		
		selectedTimeView = getStyledTextView(FONTSIZE_DIP, Color.WHITE, false);
        selectedTimeView.setLayoutParams(display);
		selectedTimeView.setGravity(Gravity.CENTER);
		
		nextTimeView = getStyledTextView(FONTSIZE_DIP, Color.GRAY, false);
        nextTimeView.setLayoutParams(display);
		nextTimeView.setGravity(Gravity.CENTER);
		
		this.addView(prevTimeView);
		this.addView(blueLineTop);
		this.addView(selectedTimeView);
		this.addView(blueLineBottom);
		this.addView(nextTimeView);

		gestureDetector = new GestureDetector(this.getContext(), this);

		updateUI();
	}
	
	protected TextView getStyledTextView(float size, int color, boolean isBold)
    {
		TextView temp = new TextView(this.getContext());
        temp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        temp.setTextSize(size);
        temp.setTextColor(color);
        temp.setAlpha(0.7f);

        Typeface temptypeface;

        if (isBold == true)
        {
            temptypeface = Typefaces.get("roboto/roboto-regular.ttf", getContext());
        }
        else
        {
            temptypeface = Typefaces.get("roboto/roboto-thin.ttf", getContext());
        }
        
        temp.setTypeface(temptypeface);
        
        return temp;
    }
	
	/**
	 * The flag is inverted on purpose: true moves every value down one and false moves it up one,
	 * with wraparound. With hours 1 to 12 showing 12/1/2, update(true) gives 11/12/1.
	 */
	protected void update(boolean isIncrement)
    {		
		if(isIncrement)
		{
			if(useStringArray)
			{
				prevIndex = updateDataValues(prevIndex, false);
				currentIndex = updateDataValues(currentIndex, false);
				nextIndex = updateDataValues(nextIndex, false);
			}
			else
			{
				prevValue = updateValues(prevValue, false);
				currentValue = updateValues(currentValue, false);
				nextValue = updateValues(nextValue, false);
			}
		}
		else
		{
			if(useStringArray)
			{
				prevIndex = updateDataValues(prevIndex, true);
				currentIndex = updateDataValues(currentIndex, true);
				nextIndex = updateDataValues(nextIndex, true);
			}
			else
			{
				prevValue = updateValues(prevValue, true);
				currentValue = updateValues(currentValue, true);
				nextValue = updateValues(nextValue, true);
			}
		}
			
		updateUI();
    }
	
	/**
	 * Only a value exactly at a bound wraps. With min 0 and max 59, incrementing 59 gives 0 and
	 * decrementing 0 gives 59.
	 */
	protected int updateValues(int current, boolean isIncrement)
	{
		int temp = current;
		
		if (isIncrement)
        {
           if (temp < maxValue)
           {
               temp += 1;
           }
           else if (temp == maxValue)
           {
               temp = minValue;
           }              
        }
        else
        {
            if (temp > minValue)
            {
                temp -= 1;
            }
            else if (temp == minValue)
            {
                temp = maxValue;
            }       
        }

		return temp;
	}
	
	/**
	 * Wraps indices the same way updateValues wraps numbers, using 0 and data.size() - 1 as the
	 * bounds.
	 */
	protected int updateDataValues(int current, boolean isIncrement)
	{
		int temp = current;
		int dataSize = data.size();
		int dataMax = data.size() - 1;
		int dataMin = 0;

		if(data != null)
		{
			if (dataSize > 0)
			{

                if (isIncrement)
                {
                    if (temp < dataMax)
                    {
                        temp += 1;
                    }
                    else if (temp == dataMax)
                    {
                        temp = dataMin;
                    }
                }
                else
                {
                    if (temp > dataMin)
                    {
                        temp -= 1;
                    }
                    else if (temp == dataMin)
                    {
                        temp = dataMax;
                    }
                }

            }
		}
		
		return temp;
	}
	
	/**
	 * In string mode, neighbours are blanked when they match, as the comment below notes. In
	 * numeric mode, each value is formatted to text.
	 */
	protected void updateUI()
	{
		if(useStringArray)
		{
				String prevString = data.get(prevIndex);
				String currentString = data.get(currentIndex);
				String nextString = data.get(nextIndex);
				
				// with only two entries the previous and next entry are the same, so hide both
				if(prevString.equalsIgnoreCase(nextString))
				{
					prevString = " ";
					nextString = " ";
				}
				
				prevTimeView.setText(prevString);		
				selectedTimeView.setText(currentString);
				nextTimeView.setText(nextString);
		}
		else
		{
			String prevString = formatValues(Integer.toString(prevValue));
			String currentString = formatValues(Integer.toString(currentValue));
			String nextString = formatValues(Integer.toString(nextValue));
			
			prevTimeView.setText(prevString);		
			selectedTimeView.setText(currentString);
			nextTimeView.setText(nextString);
		}
	}
	
	/**
	 * Pads only single-character strings: "7" becomes "07" and "12" is unchanged.
	 */
	protected String formatValues(String data)
	{
		String ret = data;
		if (useTwoDigitsTime && data.length() == 1)
		{
			ret = "0" + data;
		}
		
		return ret;
	}

	/**
	 * A swipe up of more than 10 px faster than 5 px/s steps forward, and a swipe down steps back.
	 * Other motion is left unconsumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
        boolean consumedEvent = false;

		if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) 
    	{
	       update(false);
            consumedEvent =true;
		} 
		else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) 
        {
	       update(true);
            consumedEvent = true;
		}
        return consumedEvent;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{
	}
	
	/**
	 * Any running repeat loop is cancelled first so two loops never stack. A press on the previous
	 * row steps back, and a press on the selected or next row steps forward. Raw screen
	 * coordinates are used to match getGlobalVisibleRect.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
        ensureTouchCyclesCancelled();

        boolean consumedEvent = false;

		Rect prev = new Rect();
        Rect current = new Rect();
        Rect next = new Rect();

        prevTimeView.getGlobalVisibleRect(prev);
        selectedTimeView.getGlobalVisibleRect(current);
        nextTimeView.getGlobalVisibleRect(next);

		int x = (int) e.getRawX();
	    int y = (int) e.getRawY();

        if(prev.contains(x, y))
        {
            update(true);
            quick_scroll_direction = true;
            consumedEvent = true;
        }

		if(current.contains(x, y))
        {
            update(false);
            quick_scroll_direction = false;
            consumedEvent = true;
        }

        if (next.contains(x, y))
        {
            update(false);
            quick_scroll_direction = false;
            consumedEvent = true;
        }

        // keep scrolling while the finger stays down
        if (scrollingDelay > 0)
            touch_handler.postDelayed(start_quick_scroll_runnable, 500);

        return consumedEvent;
	}

    /**
     * Not part of the listener interface; onTouchEvent calls it on release or cancel to stop the
     * repeat loop.
     */
    public boolean onUp(MotionEvent e)
    {
        ensureTouchCyclesCancelled();

		return true;
	}

    /**
     * e1 is the press that started the gesture, so the distance counts from the first touch. Every
     * scroll callback past 20 px steps again, so a long drag steps many times.
     */
    @Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY)
	{
        boolean consumedEvent = false;
        Log.d(TAG, "onScroll");

		if ((e1.getY() - e2.getY()) > SCHROLL_MIN_DISTANCE) 
    	{
	       update(false);
            consumedEvent=true;
		} 
		else if ((e2.getY() - e1.getY()) > SCHROLL_MIN_DISTANCE) 
        {
	       update(true);
            consumedEvent=true;
		}
		
		return consumedEvent;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
        boolean r = true;
	    // ACTION_DOWN reaches the detector only through the switch, and every other action reaches
	    // it just above. Each event is therefore delivered once.
	    int motionEventType = event.getAction() & MotionEvent.ACTION_MASK;
	    if (motionEventType != MotionEvent.ACTION_DOWN)
	        gestureDetector.onTouchEvent(event);
	    switch (motionEventType) 
	    {
	    case MotionEvent.ACTION_DOWN:
	    	{
	    		gestureDetector.onTouchEvent(event);
	    		break;
	    	}
	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_UP: 
	    {
    		onUp(event);
	    	break;
	    }
        default:
	    	  break;  
	    }

		// Always returning true keeps this view receiving the rest of the gesture after the down
		// event.
		return r;
	}
	
	/**
	 * Writes each historical and current pointer position of the event to standard output.
	 */
	void printSamples(MotionEvent ev) {
	    final int historySize = ev.getHistorySize();
	    final int pointerCount = ev.getPointerCount();
	    for (int h = 0; h < historySize; h++) {
	        System.out.printf("At time %d:", ev.getHistoricalEventTime(h));
	        for (int p = 0; p < pointerCount; p++) {
	            System.out.printf("  pointer %d: (%f,%f)",
	                ev.getPointerId(p), ev.getHistoricalX(p, h), ev.getHistoricalY(p, h));
	        }
	    }
	    System.out.printf("At time %d:", ev.getEventTime());
	    for (int p = 0; p < pointerCount; p++) {
	        System.out.printf("  pointer %d: (%f,%f)",
	            ev.getPointerId(p), ev.getX(p), ev.getY(p));
	    }
	}

	/**
	 * Handler callbacks are removed before references are dropped. The handler and both runnables
	 * are kept, so ensureTouchCyclesCancelled still works afterwards.
	 */
	public void onDestroy()
    {
       ensureTouchCyclesCancelled();

        removeAllViews();
        arrowClickListener = null;
		prevTimeView = null;
		selectedTimeView = null;
		nextTimeView = null;
		blueLineTop = null;
		blueLineBottom = null;
		data = null;
		gestureDetector = null;
		arrowLongClickListener = null;
	}

    /**
     * Removes both the pending 500 ms starter and the self-repeating step, covering a press that
     * has not yet started repeating as well as one that has.
     */
    public void ensureTouchCyclesCancelled()
    {
        if(touch_handler != null)
        {
            touch_handler.removeCallbacks(start_quick_scroll_runnable);
            touch_handler.removeCallbacks(quick_scroll_runnable);
        }
    }

}
