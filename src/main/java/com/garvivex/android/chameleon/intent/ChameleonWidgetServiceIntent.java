package com.garvivex.android.chameleon.intent;

import android.content.Intent;

/**
 * The intent that goes between the launcher and a remote ChameleonWidgetService during
 * registration and contracts; callers set its component, action and extras.
 */
public class ChameleonWidgetServiceIntent extends Intent
{
	public ChameleonWidgetServiceIntent()
	{
		super();
	}
}
