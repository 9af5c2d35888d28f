/*
 * Holds the launcher's colours as 32-bit ARGB ints, with alpha in the top byte. They come in two
 * parallel sets: the plain names and a _JOEM set that mostly matches them, followed by a few extra
 * colours and some text alpha levels. Every field is a compile-time constant, so the compiler
 * copies its value into the classes that read it, and those classes must be recompiled when a
 * value here changes.
 */
package com.garvivex.android.chameleon;

/**
 * Stores the colour palette for Chameleon
 */

public class ColourPalette {//references colours
    public static final int CLIMATE_COLOUR =            0xfff03249;
    public static final int NAVIGATION_COLOUR =         0xff04bdce;
    public static final int PHONE_NUMBER_COLOUR =       0xffffffff;
    public static final int TEXT_COLOUR =               0xffffffff;
    /**
     * The top byte is alpha. Here it is 0xaa (170 of 255, about two thirds) over white, while
     * ACTIVE_COLOUR below is the same white at full opacity.
     */
    public static final int INACTIVE_COLOUR =           0xaaffffff;
    public static final int ACTIVE_COLOUR =             0xffffffff;
    public static final int MEDIA_COLOUR =              0xffffffff;
    public static final int PERSONAL_COLOUR =           0xffa500fa;
    public static final int SYSTEM_COLOUR =             0xffe400ff;
    public static final int STROKE_COLOUR =             0xffffffff;

    /**
     * An alpha of 0x40, about a quarter of full opacity, over mid grey.
     */
    public static final int DISABLED_COLOUR=
            0x40808080;
    public static final int NO_COLOUR=
            0x7fffffff;
    public static final int PHONECALL_BUTTON_COLOUR =   0xfff53b4c;
    public static final int PHONE_NUMBER_BACKGROUND_COLOUR =
            0x60000000;
    public static final int PHONE_KEY_PRESSED_COLOUR =  0xffa500fa;
    public static final int PHONE_CALLING_NAME_COLOUR = 0xff717171;
    public static final int NAVIGATION_TBT_DARK_TXT_COLOUR =      0xaaffffff;
    public static final int NAVIGATION_TBT_LIGHT_TXT_COLOUR =      0xffffffff;

    public static final int CLIMATE_ON_TEXT = 0xffffffff;
    public static final int CLIMATE_OFF_TEXT = 0x40ffffff;
    public static final int CLIMATE_OFF_COLOUR=0x40ffffff;

    /*JOEM definitions*/
    public static final int CLIMATE_COLOUR_JOEM =            0xfff03249;
    public static final int NAVIGATION_COLOUR_JOEM =         0xff04bdce;
    public static final int PHONE_NUMBER_COLOUR_JOEM =       0xffffffff;
    public static final int TEXT_COLOUR_JOEM =               0xffffffff;
    /**
     * The plain INACTIVE_COLOUR is translucent white, but this variant is translucent grey.
     * Several other _JOEM entries below also differ from their plain counterparts: media,
     * turn-by-turn dark text, climate off text and climate off colour.
     */
    public static final int INACTIVE_COLOUR_JOEM =           0xa0808080;
    public static final int ACTIVE_COLOUR_JOEM =             0xffffffff;
    public static final int MEDIA_COLOUR_JOEM =              0xffa4c700;
    public static final int PERSONAL_COLOUR_JOEM =           0xffa500fa;
    public static final int SYSTEM_COLOUR_JOEM =             0xffe400ff;
    public static final int STROKE_COLOUR_JOEM =             0xffffffff;

    public static final int DISABLED_COLOUR_JOEM=
            0x40808080;
    public static final int PHONECALL_BUTTON_COLOUR_JOEM =   0xfff53b4c;
    public static final int PHONE_NUMBER_BACKGROUND_COLOUR_JOEM =
            0x60000000;
    public static final int PHONE_KEY_PRESSED_COLOUR_JOEM =  0xffa500fa;
    public static final int PHONE_CALLING_NAME_COLOUR_JOEM = 0xff717171;
    public static final int NAVIGATION_TBT_DARK_TXT_COLOUR_JOEM =      0xffbebebe;
    public static final int NAVIGATION_TBT_LIGHT_TXT_COLOUR_JOEM =      0xffffffff;

    public static final int CLIMATE_ON_TEXT_JOEM = 0xffffffff;
    public static final int CLIMATE_OFF_TEXT_JOEM=0xff888888;
    public static final int CLIMATE_OFF_COLOUR_JOEM=0x14ffffff;
    public static final int MEDIA_PRESSED_COLOR =   0xff3399cc;
    public static final int MEDIA_LINE_COLOR =      0x33FFFFFF;

    /**
     * Each alpha level comes in two forms: an int for APIs that take alpha as 0 to 255, and a
     * float from 0 to 1 made by dividing by 255. Here 0x14 is 20, which gives about 0.078.
     */
    public static final int DISABLED_TEXT_PAINT_ALPHA=0x14;
    public static final float DISABLED_TEXT_ALPHA=0x14/(float)0xff;

    /**
     * 0x2d is 45, so the float form is about 0.176.
     */
    public static final int FADED_TEXT_PAINT_ALPHA=0x2d;
    public static final float FADED_TEXT_ALPHA=0x2d/(float)0xff;

    /**
     * 0x50 is 80, so the float form is about 0.314.
     */
    public static final int SUBTITLE_TEXT_PAINT_ALPHA=0x50;
    public static final float SUBTITLE_TEXT_ALPHA=0x50/(float)0xff;

    public static final int TITLE_TEXT_PAINT_ALPHA=0xff;
    /**
     * The integer division 0xff/0xff gives 1 before the value is widened, which still produces
     * exactly 1.0f.
     */
    public static final float TITLE_TEXT_ALPHA=0xff/0xff;

}
