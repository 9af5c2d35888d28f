/*
 * Declares a single no-argument clearMemory method for implementers.
 */
package com.garvivex.android.interfaces;

public interface IMemoryClearable
{
	public void clearMemory();
}
