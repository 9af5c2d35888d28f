/*
 * Loads the model from the SQL store: Model_onLoad makes the default SQLModel user current and
 * then signals completion, while saving and destroying do nothing.
 */
package com.garvivex.android.chameleon.model.io;

import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.model.sql.SQLModel;

public class SQLModelIO implements ModelIO
{
	private Model model;
	
	public SQLModelIO( Model model )
	{
		setModel(model);
	}
	
    public void destroy() 
    {
    	
    };

    public void setModel(Model model)
    {
    	this.model = model;
    }
    
	public boolean Model_canLoad()
	{
		// Always reports that loading is possible.
		return true;
	}
	
	
	public void Model_onLoad()
	{
		SQLModel sqlModel = SQLModel.get(model.getContext());
		User user = sqlModel.getDefaultUser();
		model.setCurrentUser(user,false);
		model.loadComplete();
	}
	public void Model_onSave()
	{
		
	}

}
