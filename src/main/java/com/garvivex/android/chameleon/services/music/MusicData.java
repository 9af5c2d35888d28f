package com.garvivex.android.chameleon.services.music;

import java.io.File;
import java.io.Serializable;

/**
 * One track read from the media store. It travels to and from MusicPlayerService inside a
 * Serializable list or MusicPlayerStatus. An albumId below zero means the track has no album.
 */
public class MusicData implements Serializable
{
	private static final long serialVersionUID = 1L;
	public long id = -1;
	public String title = null;
	public String artist = null;
	public String album = null;
	public int duration = 0;
	public long albumId = -1;
	public File coverArtFile = null;
}
