/*
 * Serializable snapshot that the service sends in a Bundle under KEY_SATUS. Its defaults describe
 * a stopped player with no track selected (-1).
 */
package com.garvivex.android.chameleon.services.music;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicPlayerStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    public ArrayList<MusicData> currentPlayList = null;
    public boolean playing = false;
    public boolean paused = false;
    public int currentMusicIndex = -1;
    public boolean shuffleOn = false;
    public float volume = 1.0f;
    public boolean busy = false;
}
