package com.garvivex.android.chameleon.activities;

import android.app.Activity;
import android.os.Bundle;

import com.garvivex.android.chameleon.shoutouts.ShoutOutsView;

public class ShoutOutsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new ShoutOutsView(this));
	}
}
