/*
 * Stand-in for the client of the aupeo radio-streaming service, which cannot be had. It keeps only
 * the calls that MusicPlayerClient makes; nothing streams, and its converted play list is empty.
 * MusicPlayerClient never assigns one and never turns streaming on, so none of these run.
 */
package com.garvivex.android.chameleon.services.music;

import java.util.ArrayList;

public class AupeoStreamer
{
	public void playMusic()
	{
	}

	public void playMusic(int index)
	{
	}

	public void pauseMusic()
	{
	}

	public void resumeMusic()
	{
	}

	public void stopMusic()
	{
	}

	public void setVolume(float leftVolume, float rightVolume)
	{
	}

	public void skipBackward()
	{
	}

	public void skipForward()
	{
	}

	public ArrayList<MusicData> getConvertedPlayList()
	{
		return new ArrayList<MusicData>();
	}
}
