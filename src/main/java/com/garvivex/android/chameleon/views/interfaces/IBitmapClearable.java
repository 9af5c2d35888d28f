/*
 * Extends IMemoryClearable with two bitmap-clearing operations that implementers must supply; it
 * defines no behaviour itself.
 */
package com.garvivex.android.chameleon.views.interfaces;

import com.garvivex.android.interfaces.IMemoryClearable;

public interface IBitmapClearable extends IMemoryClearable
{
	public abstract void clearBitmaps();
	public abstract void clearAllBitmaps();
}
