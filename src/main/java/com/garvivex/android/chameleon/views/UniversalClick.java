/*
 * Holds one process-wide Button so any code can fire it through click() without a reference to it.
 * get creates the shared instance on the first call only, and later calls ignore their argument.
 * destroy clears the button and drops the instance, so the next get builds a new one. click does
 * nothing while no button is set.
 */
package com.garvivex.android.chameleon.views;

import android.view.View;
import android.widget.Button;

public class UniversalClick
{

    //////////////////////////////////////////////////////////////////////////
    ///	STATIC - Variables
    //////////////////////////////////////////////////////////////////////////

    private static UniversalClick instance = null;

    //////////////////////////////////////////////////////////////////////////
    ///	STATIC - Constructors
    //////////////////////////////////////////////////////////////////////////

    public static UniversalClick get(Button button)
    {
        // A button passed after the instance exists is not applied; setButton must be called to
        // change it.
        if(instance == null)
        {
            instance = new UniversalClick(button);
        }
        return instance;
    }

    public static UniversalClick get()
    {
        if(instance == null)
        {
            instance = new UniversalClick();
        }
        return instance;
    }

    //////////////////////////////////////////////////////////////////////////
    ///	STATIC - Methods
    //////////////////////////////////////////////////////////////////////////


    public static void destroy()
    {
        if(instance != null)
        {
            instance.destroyButton();
            instance = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    ///	Member Variables
    //////////////////////////////////////////////////////////////////////////

    private Button button;

    //////////////////////////////////////////////////////////////////////////
    ///	Constructors
    //////////////////////////////////////////////////////////////////////////

    private UniversalClick(Button button)
    {
        this.setButton(button);
    }

    private UniversalClick()
    {

    }

    //////////////////////////////////////////////////////////////////////////
    ///	Methods
    //////////////////////////////////////////////////////////////////////////

    protected void destroyButton()
    {
        this.button = null;
    }

    /**
     * button must not be null, since a listener is set on it right away; setOnClickListener
     * replaces any listener the button already had.
     */
    public void setButton(Button button)
    {
        this.button = button;

        this.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
    }

    public void click()
    {
        if(button != null)
        {
            // performClick runs the button's click listener as if the user had tapped it.
            button.performClick();
        }
    }

}
