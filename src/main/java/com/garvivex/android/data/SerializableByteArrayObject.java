/*
 * Wraps a public byte array in a Serializable holder with a fixed serialVersionUID.
 */
package com.garvivex.android.data;

import java.io.Serializable;

public class SerializableByteArrayObject implements Serializable
{
	private static final long serialVersionUID = -220399186528284691L;
	
	public byte[] bytes;
}
