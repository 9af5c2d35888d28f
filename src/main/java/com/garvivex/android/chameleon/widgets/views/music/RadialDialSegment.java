/*
 * Describes one segment of a RadialDialView: its label, colour, an icon scaled to a square of
 * fixed pixel size, and an enabled flag. It holds two independent ranges, one in angles and one in
 * whole divisions, each stored as a start and a sweep, with the end always derived as start plus
 * sweep. Setters that change a range or the colour invalidate the owning dial, and range setters
 * return true only when a value actually changed. After destroy the dial reference is dropped, so
 * later changes no longer trigger a redraw.
 */
package com.garvivex.android.chameleon.widgets.views.music;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.views.widget.music.RadialDialView;

public class RadialDialSegment
{
    private RadialDialView dial;
    private Bitmap icon;
    /**
     * Set in dip and converted to pixels by init, which both constructors call before scaling the
     * icon.
     */
    private int iconSize = 22;
    private String label = "Section";
    private int colour = Color.WHITE;
    private float startAngle = 0;
    private float sweepAngle = 0;
    /**
     * Read-only limits on how small the sweep may be, one for angles and one for divisions.
     */
    private float minSweepAngle = 10;
    private int startDivision = 0;
    private int sweepDivisions = 0;
    private int minSweepDivisions = 1;
    private boolean enabled = true;

    public RadialDialSegment(RadialDialView dial, String label, int colour, int icon)
    {
        init();
        this.dial = dial;
        this.label = label;
        this.colour = colour;
        this.icon = Bitmap.createScaledBitmap(Resources.getBitmap(icon),iconSize,iconSize,true);
    }

    public RadialDialSegment(RadialDialView dial, String label, int colour, int icon, float startAngle, float sweepAngle)
    {
        init();
        this.dial = dial;
        this.label = label;
        this.colour = colour;

        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;

        this.icon = Resources.getBitmap(icon);
        this.icon = Bitmap.createScaledBitmap(Resources.getBitmap(icon),iconSize,iconSize,true);
    }

    private void init ()
    {
        iconSize = ChameleonActivity.convertFromDipToPixels(iconSize);
    }

    public boolean getEnabled ()
    {
        return enabled;
    }

    public int getStartDivision()
    {
        return startDivision;
    }

    public int getSweepDivisions()
    {
        return sweepDivisions;
    }

    /**
     * End is exclusive of nothing extra: e.g. start 2 with sweep 3 gives 5.
     */
    public int getEndDivision()
    {
        return startDivision + sweepDivisions;
    }

    public int getMinSweepDivisions()
    {
        return minSweepDivisions;
    }

    public float getStartAngle()
    {
        return startAngle;
    }

    public float getSweepAngle()
    {
        return sweepAngle;
    }

    public float getEndAngle()
    {
        return startAngle + sweepAngle;
    }

    public float getMinSweepAngle()
    {
        return minSweepAngle;
    }

    public int getColour()
    {
        return colour;
    }

    public String getLabel()
    {
        return label;
    }

    public Bitmap getIcon()
    {
        return icon;
    }

    public void setEnabled(boolean value)
    {
        enabled = value;
    }

    /**
     * Neither the label nor the enabled flag triggers a dial redraw.
     */
    public void setLabel(String value)
    {
        label = value;
    }

    public void setColour(int value)
    {
        colour = value;
        invalidate();
    }

    /**
     * Updates both values together with at most one invalidate; returns false when both already
     * match.
     */
    public boolean setDivisions (int startDivision, int sweepDivisions)
    {
        if (this.startDivision != startDivision || this.sweepDivisions != sweepDivisions)
        {
            this.startDivision = startDivision;
            this.sweepDivisions = sweepDivisions;
            invalidate();
            return true;
        }

        return false;
    }

    public boolean setStartDivision (int value)
    {
        if (startDivision != value)
        {
            startDivision = value;
            invalidate();
            return true;
        }

        return false;
    }

    public boolean setSweepDivisions (int value)
    {
        if (sweepDivisions != value)
        {
            sweepDivisions = value;
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Keeps the start fixed and changes the sweep; e.g. start 4 and end 9 give a sweep of 5, and
     * an end before the start gives a negative sweep.
     */
    public boolean setEndDivision (int value)
    {
        int tempSweepDivisions = value - startDivision;

        if (tempSweepDivisions != sweepDivisions)
        {
            return setSweepDivisions(tempSweepDivisions);
        }

        return false;
    }

    public boolean setAngles (float startAngle, float sweepAngle)
    {
        if (this.startAngle != startAngle || this.sweepAngle != sweepAngle)
        {
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            invalidate();
            return true;
        }

        return false;
    }

    public boolean setStartAngle (float value)
    {
        if (startAngle != value)
        {
            startAngle = value;
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Keeps the start fixed; e.g. start 30 and end 100 give a sweep of 70.
     */
    public boolean setEndAngle (float value)
    {
        float tempSweepAngle = value - startAngle;

        if (tempSweepAngle != sweepAngle)
        {
            return setSweepAngle(tempSweepAngle);
        }

        return false;
    }

    public boolean setSweepAngle (float value)
    {
        if (sweepAngle != value)
        {
            sweepAngle = value;
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Detaches the dial so later setters update values without redrawing it.
     */
    public void destroy ()
    {
        dial = null;
    }

    private void invalidate()
    {
        if (dial != null)
        {
            dial.invalidate();
        }
    }
}
