/*
 * Base persistence contract: bind a Model, report whether loading is possible, load, save and
 * release.
 */
package com.garvivex.android.chameleon.model.io;

import com.garvivex.android.chameleon.model.Model;

public interface ModelIO
{
	/**
	 * Interface Methods
	 */
	public void setModel(Model model);
	
    public void destroy();
	
	public boolean Model_canLoad();
	public void Model_onLoad();
	public void Model_onSave();
}
