package com.garvivex.android.chameleon.service.client;

// This is the callback interface class we define for use by client applications
// to have events passed to/from the service.
public interface ChameleonServiceListener 
{
	// this is called for any reply an EXISTING running service makes
	// target is the service running
	// data is its returned data or a feedback string
	public void onServiceReply(String target,String data);
}
