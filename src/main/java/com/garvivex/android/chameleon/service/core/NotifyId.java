package com.garvivex.android.chameleon.service.core;

public class NotifyId 
{
	// This is simply so we can issue notifications with
	// unique ids in the main service:
	// you would call Nid = NotifyId.getObject().getNext();
	
	private static NotifyId m_self = null;
	
	private int m_value = 0;
	
	private NotifyId()
	{
	
	}
	
	public synchronized int getNext()
	{
		return m_value++;
	}
	
	public synchronized static NotifyId getObject()
	{
		if(m_self==null)
		{
			m_self = new NotifyId();
		}
		
		return m_self;
	}
}
