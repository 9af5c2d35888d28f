/*
 * Builds a vertical time-and-weekday picker: a horizontal row holds an hour flipper, a colon and a
 * minute flipper, plus an AM/PM flipper when the device uses 12-hour time, and a weekday selector
 * sits below the row. The device clock format is read once in init and stored in is24HourFormat.
 * That flag then sets the hour range, decides whether amPm exists, and decides how setUITime and
 * the getters convert between calendar hours and displayed 12-hour values. Times come back out as
 * text: the getters parse the flippers' selected strings into integers. onDestroy removes the
 * children and nulls the fields, so any later call that reads a flipper finds null fields.
 */
package com.garvivex.android.chameleon.views.contextualization;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleSettingsView extends LinearLayout 
{
		
	private static int FONTSIZE = ChameleonActivity.convertFromDipToPixels(36);
	/**
	 * Set in init from the device setting and never re-read. The flippers are built for that
	 * format, so the conversions in setUITime and the getters must agree with it.
	 */
	public boolean is24HourFormat;
	
	TimeFlipperView hour;
	TextView colon;
	TimeFlipperView minute;
	/**
	 * Only created when is24HourFormat is false, so it stays null in 24-hour mode.
	 */
	TimeFlipperView amPm;
	LinearLayout flipperContainer;
	WeekdaySelectorView weekdays;
		
	public ScheduleSettingsView(Context context) 
	{
		super(context);
        init();
	}
	
	protected void init()
    {		
		setOrientation(LinearLayout.VERTICAL);
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER);
		
		int margins = ChameleonActivity.convertFromDipToPixels(10);
		setPadding(0,0,0,0);
		
		int colonpadding = ChameleonActivity.convertFromDipToPixels(10);		
		
		is24HourFormat = DateFormat.is24HourFormat(getContext());
		// Sets the hour range: 24-hour mode gives 0 to 23, 12-hour mode gives 1 to 12.
		int numHours = is24HourFormat ? 24 : 12;
				
        hour = new TimeFlipperView(getContext());
        hour.setMinValue(is24HourFormat ? 0 : 1);
        hour.setMaxValue(is24HourFormat ? numHours - 1 : numHours);
        // scrollingDelay is the repeat interval in milliseconds while a finger is held on a
        // flipper. Hours repeat every 250 ms and minutes every 10 ms, while amPm uses 0, which
        // stops onDown from starting the repeat loop.
        hour.scrollingDelay = 250;
        hour.setGravity(Gravity.CENTER);
        hour.setPadding(margins,0, margins, 0);
		
		// Uses the same 45 divided by the 0.8 conversion that TimeFlipperView uses for
		// FONTSIZE_DIP, so the colon comes out at the same text size as the digits.
		float colon_textpixel = ChameleonActivity.convertTextSizeFromDipToPixels(0.8f);
		colon_textpixel = 45 / colon_textpixel;
		colon = getStyledTextView(colon_textpixel, Color.WHITE, false);
		colon.setText(":");
		colon.setPadding(colonpadding, ChameleonActivity.convertFromDipToPixels(5), colonpadding, colonpadding);
		colon.setGravity(Gravity.CENTER);
		colon.setPadding(0, 0, 0, margins);

		
		minute = new TimeFlipperView(getContext());
		minute.scrollingDelay = 10;
		// Pads single-digit minutes through formatValues, so 5 shows as "05".
		minute.useTwoDigitsTime = true;
		minute.setMinValue(0);
		minute.setMaxValue(59);
		minute.setGravity(Gravity.CENTER);
        minute.setPadding(margins,0, margins, 0);
		
        ArrayList<String> amPmValues = new ArrayList<String>();
        amPmValues.add("AM");
        amPmValues.add("PM");

        if (!is24HourFormat)
        {
            amPm = new TimeFlipperView(getContext());
            amPm.scrollingDelay = 0;
            // Must be set before the string list is given, because updateUI then reads the list by
            // index instead of formatting numbers.
            amPm.useStringArray = true;
            // Also selects index 0. The list has to exist before setUITime runs, since setUITime
            // finds the AM or PM index by text.
            amPm.setAmPmStringValues(amPmValues);
            amPm.setPadding(margins,0, margins, 0);
            amPm.setGravity(Gravity.RIGHT);
        }
        
        // Must come after every flipper is built and amPm has its list, because setUITime writes
        // to all of them.
        setUITime(new GregorianCalendar());

		flipperContainer = new LinearLayout(getContext());
		flipperContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		flipperContainer.setOrientation(LinearLayout.HORIZONTAL);
		flipperContainer.setGravity(Gravity.CENTER);
		flipperContainer.setPadding(0, 0, 0, ChameleonActivity.convertFromDipToPixels(5));
		
		
		flipperContainer.addView(hour);
		flipperContainer.addView(colon);
		flipperContainer.addView(minute);
        if (!is24HourFormat)
        {
            flipperContainer.addView(amPm);
        }
		
		weekdays = new WeekdaySelectorView(this.getContext());
		weekdays.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Preselect the weekend on weekends, otherwise the working days
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        switch (currentDay)
        {
            case Calendar.SATURDAY:
            case Calendar.SUNDAY:
                setSelectedDays(new int[]{0, 6});
                break;
            default:
                setSelectedDays(new int[]{1, 2, 3, 4, 5});
                break;
        }

		// The flipper row goes on top and the weekday selector below it, since this layout is
		// vertical.
		addView(flipperContainer);
		addView(weekdays);
    }

    /**
     * On deactivation, removes each flipper's pending hold-to-scroll callbacks so values stop
     * changing with no finger down. The null checks let this run after onDestroy.
     */
    public void handleViewActivatedChanged(boolean isActivated)
    {
        if (isActivated == false)
        {
            if (hour != null)
                hour.ensureTouchCyclesCancelled();

            if (minute != null)
                minute.ensureTouchCyclesCancelled();

            if (amPm != null)
                amPm.ensureTouchCyclesCancelled();
        }
    }
	
	/**
	 * isBold picks the regular Roboto face, otherwise the thin one. Every view made here is drawn
	 * at 0.7 alpha.
	 */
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
	 * Converts the displayed 12-hour value back to 24-hour: "12" with AM gives 0, "12" with PM
	 * stays 12, and "3" with PM gives 15. All other fields, including the date and seconds, come
	 * from the current moment.
	 */
	protected Calendar getUITime()
	{
        int currentHour = Integer.parseInt(hour.getSelectedTimeValue());
        int currentMinutes = Integer.parseInt(minute.getSelectedTimeValue());
	
        if (!is24HourFormat)
        {
            String ampm = amPm.getSelectedTimeValue().toLowerCase();
            boolean ispm = ampm.contains("pm");

            if (ispm == true)
                currentHour = currentHour == 12 ? currentHour : currentHour + 12;
            else
                currentHour = currentHour == 12 ? 0 : currentHour;
        }
        
        Calendar currentTime = new GregorianCalendar();
        currentTime.set(Calendar.HOUR_OF_DAY, currentHour);
        currentTime.set(Calendar.MINUTE, currentMinutes);
        	
		return currentTime;
	}

    /**
     * Converts a 24-hour hour to display form: 0 gives 12 AM, 11 stays 11 AM, 12 gives 12 PM and
     * 13 gives 1 PM. In 24-hour mode the hour is passed through unchanged.
     */
    public void setUITime(Calendar selectedTime)
    {
        int hours = selectedTime.get(Calendar.HOUR_OF_DAY);
        int minutes = selectedTime.get(Calendar.MINUTE);

        if(!is24HourFormat && amPm != null)
        {
            if (hours >= 12)
            {
                if (hours >= 13)
                    hours -= 12;
                
               int value = amPm.getAmPmIndex("PM");
                    amPm.setAmPmSelectedValue(value);
            }
            else
            {
                if (hours == 0)
                    hours = 12;

                int value = amPm.getAmPmIndex("AM");
                amPm.setAmPmSelectedValue(value);
            }
        }
        hour.setSelectedTimeValue(hours);
        minute.setSelectedTimeValue(minutes);
    }

    /**
     * Passes straight through to the weekday selector.
     */
    public int[] getSelectedDays()
    {
        return weekdays.getSelectedDays();
    }

    public void setSelectedDays(int[] selectedDays)
    {
        weekdays.setSelectedDays(selectedDays);
    }

    /**
     * Does the same conversion as the Calendar overload, starting from raw hour and minute
     * integers. The branches assume the hour is on a 0 to 23 scale.
     */
    public void setUITime(int hours, int minutes)
    {
        if(!is24HourFormat && amPm != null)
        {
            if (hours >= 12)
            {
                if (hours >= 13)
                    hours -= 12;

                int value = amPm.getAmPmIndex("PM");
                amPm.setAmPmSelectedValue(value);
            }
            else
            {
                if (hours == 0)
                    hours = 12;

                int value = amPm.getAmPmIndex("AM");
                amPm.setAmPmSelectedValue(value);
            }
        }
	         
        hour.setSelectedTimeValue(hours);
        minute.setSelectedTimeValue(minutes);
    }
	
	/**
	 * Returns a 24-hour value, for example "7" with PM gives 19. It returns 0 if the hour text is
	 * null, and it skips the AM/PM conversion when amPm is null.
	 */
	public int getUIHours()
	{
		int currenthours = 0;
        String hours = hour.getSelectedTimeValue();

        if (hours != null)
        {
            currenthours = Integer.parseInt(hours);
            if (!is24HourFormat && amPm != null)
            {
                String ampm = amPm.getSelectedTimeValue().toLowerCase();
                boolean ispm = ampm.contains("pm");

                if (ispm == true)
                    currenthours = currenthours == 12 ? currenthours : currenthours + 12;
                else
                    currenthours = currenthours == 12 ? 0 : currenthours;
            }
        }

		return currenthours;
	}
	
	/**
	 * Parses the padded minute text, so "05" gives 5.
	 */
	public int getUIMinutes()
	{
		int currentMinutes = Integer.parseInt(minute.getSelectedTimeValue());
		
		return currentMinutes;
	}

    public void destroy()
    {
        onDestroy();
    }

    /**
     * Children are removed first. Then each flipper's onDestroy cancels its handler callbacks
     * before its reference is dropped.
     */
    public void onDestroy()
    {
        removeAllViews();
        flipperContainer = null;

        if (hour != null)
            hour.onDestroy();
        hour = null;

        if (minute != null)
            minute.onDestroy();
        minute = null;

        if (amPm != null)
            amPm.onDestroy();
        amPm = null;

        if (weekdays != null)
            weekdays.onDestroy();
        weekdays = null;
    }

    /**
     * Only logs the new size; layout behaviour is left to the superclass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        String _w = Integer.toString(w);
        String _h = Integer.toString(h);
        String out = "w:" + _w + " h:" + _h;
        Log.d("onSizeChanged", out);
    }
	
	/**
	 * The flippers and the colon all receive size unchanged.
	 */
	protected void setTextSize(float size)
    {
        hour.setTextSize(size);
        colon.setTextSize(size);
        minute.setTextSize(size);

        if (amPm != null)
            amPm.setTextSize(size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the parent's height as the exact width, and the parent's width as the height under
        // the width spec's mode. For a 1080 by 600 parent, the view is measured as exactly 600
        // wide with 1080 as the height limit.
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Width and height are swapped on purpose
        int w = parentHeight * 1;
        int h = parentWidth * 1;

        String _w = Integer.toString(w);
        String _h = Integer.toString(h);
        String out = "w:" + _w + " h:" + _h;
        Log.d("onMeasure", out);

        int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.getMode(widthMeasureSpec)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Normal layout runs first; the rest only logs the bounds and the resulting size.
        super.onLayout(changed, left, top, right, bottom);

        String _l = Integer.toString(left);
        String _t = Integer.toString(top);
        String _r = Integer.toString(right);
        String _b = Integer.toString(bottom);
        String out = "l, t, r, b :" + _l + " " + _t + " " + _r + " " + _b;
        Log.d("Shedule OnLayout", out);


        String _w = Integer.toString(right - left);
        String _h = Integer.toString(bottom - top);
        out = "w:" + _w + " h:" + _h;
        Log.d("Shedule OnLayout", out);

    }
}
