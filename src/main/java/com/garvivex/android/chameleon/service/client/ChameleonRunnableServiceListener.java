/*
 * Adds a no-argument run callback to the service reply listener contract.
 */
package com.garvivex.android.chameleon.service.client;

public interface ChameleonRunnableServiceListener extends ChameleonServiceListener
{
	  public void run();
}
