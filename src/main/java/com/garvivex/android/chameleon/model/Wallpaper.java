/*
 * Holds a wallpaper source string; save passes it to the DeltaModelIO set by setModelIO and does
 * nothing before one is set.
 */
package com.garvivex.android.chameleon.model;

import com.garvivex.android.chameleon.model.io.DeltaModelIO;

public class Wallpaper {
	public String src = "";
	private DeltaModelIO io;
	
	public Wallpaper(String src){
		this.src = src;
	}
	
	protected void setModelIO(DeltaModelIO io){
		this.io = io;
	}
	
	public void save(){
		if(io != null){
			io.Wallpaper_onSave(this);
		}
	}
}
