/*
 * Client-side singleton that binds to MusicPlayerService, drives it with Messenger messages, and
 * republishes the service's replies and its own work to registered listeners. Construction binds
 * the service and polls once a second until the connection exists, then asks for the default
 * playlist; the first playlist reply becomes entirePlayList, from which a distinct album list is
 * built, the first album is queued and its cover art and thumbnails load on AsyncTasks. Album
 * selection methods filter entirePlayList and push the result through sendPlayList, which also
 * updates currentPlayList. Every listener notification is posted through one Handler as a Runnable
 * that reads its shared field when it runs, so listeners see the newest value rather than the one
 * at posting time. While streaming is set, playback calls go to the aupeo streamer instead of the
 * service.
 */
package com.garvivex.android.chameleon.services.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.utils.BitmapUtils;
import com.garvivex.android.utils.FileSystemUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MusicPlayerClient {
    /**
     * Number of leading characters compared, ignoring case, when setAlbumPlaylist(String) matches
     * album names.
     */
    public static final int MATCHING_CHARS = 9;

    /**
     * The one shared instance; get(Context) replaces it once destroy has cleared its handler.
     */
    private static MusicPlayerClient client;
    /**
     * Static, so registered listeners outlive destroy and are notified by whichever instance is
     * current.
     */
    private static ArrayList<MusicPlayerClient.Listener> listeners;

    private int songIndex = 0;
    /**
     * Null until onServiceConnected and again after a disconnect; while null, every command is
     * dropped without notice.
     */
    private Messenger mService = null;
    /**
     * Set as soon as bindService is called, before the connection arrives, and cleared only by
     * destroy.
     */
    private boolean mIsBound;
    /**
     * Handed to the service as replyTo; its IncomingHandler receives the status, position and
     * playlist replies.
     */
    private Messenger mMessenger = new Messenger(new IncomingHandler());

    private Context context;
    /**
     * Full library from the service's first playlist reply; the album list and every album
     * playlist are derived from it.
     */
    private ArrayList<MusicData> entirePlayList = null;
    /**
     * The list most recently sent to the service, or taken from the streamer, which playlist
     * listeners receive.
     */
    private ArrayList<MusicData> currentPlayList = null;
    private ArrayList<MusicData> albumList = null;
    private int currentMillis = 0;
    private MusicPlayerStatus currentStatus;
    /**
     * Handler every listener notification is posted through; a null value marks a destroyed
     * instance for get(Context).
     */
    private Handler handler;

    /**
     * Cover file most recently recorded by createAlbumCoverArt.
     */
    private File albumArtFile;
    private String albumArtURL;
    private Bitmap albumArtBitmap;
    private Bitmap streamingArtBitmap;
    private Bitmap localArtBitmap;
    private LoadAlbumArtFileTask loadArtTaskByFile;
    private LoadAlbumArtURLTask loadArtTaskByURL;
    private CreateAlbumArtIconsTask createAlbumArtIcons;
    /**
     * Album id to thumbnail, replaced as a whole each time CreateAlbumArtIconsTask finishes.
     */
    HashMap<Long, Bitmap> bitmapCoverList = null;

    /**
     * Receives the playback commands whenever streaming is true.
     */
    private AupeoStreamer aupeo;
    private boolean streaming = false;
    /**
     * -1 means no station; reset by destroy and by stopMusic while streaming.
     */
    private int stationIndex = -1;
    private int stationId = -1;

    static {
        File externalFolder = Environment.getExternalStorageDirectory();
        File mainMasterFolder = new File(externalFolder, "Music");

        listeners = new ArrayList<>();
    }

    /**
     * Builds a new client when none exists or the current one was destroyed, which destroy signals
     * by nulling handler.
     */
    public static MusicPlayerClient get(Context context) {
        if (client == null || client.handler == null) {
            // Only the first caller's context is kept until destroy; later contexts are ignored.
            client = new MusicPlayerClient(context);
        }
        return client;
    }

    /**
     * Can return null before the first get(Context), or a destroyed instance until get(Context)
     * runs again.
     */
    public static MusicPlayerClient get() {
        return client;
    }

    /**
     * Binding comes first so useDefaultPlayList sees mIsBound set and keeps retrying until the
     * asynchronous connection supplies mService.
     */
    private MusicPlayerClient(Context context) {
        this.context = context;
        this.handler = new Handler();
        doBindService(context);
        useDefaultPlayList();
    }

    private void doBindService(Context context) {
        // Guards against a second bind; the flag is set at once even though the connection
        // callback comes later.
        if (!mIsBound) {
            context.bindService(new Intent(context, MusicPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    public int getRadioStationIndex() {
        return stationIndex;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void addListener(MusicPlayerClient.Listener value) {
        // Duplicates are ignored, so a listener registered twice is still notified once per event.
        if (listeners.indexOf(value) == -1) {
            listeners.add(value);
        }
    }

    public void removeListener(MusicPlayerClient.Listener value) {
        if (listeners.indexOf(value) != -1) {
            listeners.remove(value);
        }
    }

    private void dispatchDidStop() {
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.didStop();
        }
    }

    private void dispatchPositionUpdated(int ms) {
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.positionUpdated(ms);
        }
    }

    private void dispatchPlayerStatusChanged(MusicPlayerStatus status) {
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.playerStatusChanged(status);
        }
    }

    private void dispatchPlaylistChanged(ArrayList<MusicData> playlist) {
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.playlistChanged(playlist);
        }
    }

    private void dispatchAlbumListReady(ArrayList<MusicData> albumList) {
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.albumListReady(albumList);
        }
    }

    private void dispatchAlbumArtUpdated(Bitmap bitmap) {
        // Listeners never receive null: a missing or recycled bitmap is replaced by a new blank
        // 1x1 bitmap.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        }
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.albumArtUpdated(bitmap);
        }
    }

    private void dispatchAlbumCoverIconsCreated(HashMap<Long, Bitmap> playlist) {
        for (MusicPlayerClient.Listener listener : listeners) {
            listener.albumCoverIconsCreated(playlist);
        }
    }

    /**
     * Each runnable reads its field when it runs, so several posts before the handler runs all
     * report the latest value.
     */
    private Runnable didStopRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchDidStop();
        }
    };

    private Runnable positionUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchPositionUpdated(currentMillis);
        }
    };

    private Runnable statusChangedRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchPlayerStatusChanged(currentStatus);
        }
    };

    private Runnable playlistChangedRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchPlaylistChanged(currentPlayList);
        }
    };

    private Runnable albumListReadyRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchAlbumListReady(albumList);
        }
    };

    private Runnable albumArtUpdatedRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchAlbumArtUpdated(albumArtBitmap);
        }
    };

    private Runnable albumCoverIconsCreatedRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchAlbumCoverIconsCreated(bitmapCoverList);
        }
    };

    public MusicPlayerStatus getStatus() {
        return currentStatus;
    }

    public ArrayList<MusicData> getEntirePlaylist() {
        return entirePlayList;
    }

    /////////////////////////////////////////
    //region ALBUM PLAYBACK/LIST METHODS

    /**
     * Selects a random album and looks up its album art file.
     */
    public void selectRandomAlbum() {
        MusicData randomTrack = null;
        if (entirePlayList != null) {
            if (entirePlayList.size() > 0) {
                boolean foundAlbum = false;
                int escapeCount = 0;
                // At most 10 random tracks are tried. Each try calls setAlbumPlaylist, which sends
                // its filtered list to the service and listeners even when empty, so the last try
                // decides the current playlist.
                while (!foundAlbum && escapeCount < 10) {
                    // Math.random() lies in [0,1), so the index runs from 0 to size-1; with 12
                    // tracks, 0.99 gives 11.
                    int randomIndex = (int) (Math.random() * entirePlayList.size());
                    randomTrack = entirePlayList.get(randomIndex);
                    if (randomTrack != null && randomTrack.album != null) {
                        if (randomTrack != null) {
                            boolean artistMatches = true;
                            if (artistMatches) {
                                foundAlbum = setAlbumPlaylist(randomTrack.albumId);
                            }
                        }
                    }
                    escapeCount++;
                }
                // Only resolves and caches the cover file on the track; unlike selectAlbumById, no
                // art is loaded here.
                if (foundAlbum) {
                    setCoverAlbumArtFile(randomTrack);
                }
            }
        }
    }

    public void shuffleAllContent() {
        // Shuffles a copy, so entirePlayList keeps its order; the result goes to the service,
        // local state and listeners, like an album pick.
        if (entirePlayList == null) {
            return;
        }
        ArrayList<MusicData> shuffleAllList = new ArrayList<>(entirePlayList);
        Collections.shuffle(shuffleAllList);
        sendPlayList(shuffleAllList);
    }

    /**
     * Builds and publishes the album list without queuing any album.
     */
    public void createAlbumsList(boolean sortByAlbumName) {
        createAlbumsList(sortByAlbumName, false);
    }

    /**
     * Keeps the first track seen for each album id as that album's entry, sorts by album or artist
     * name ignoring case, and publishes the list; with selectFirstAlbum the first sorted album is
     * also queued and its art loaded.
     */
    public void createAlbumsList(boolean sortByAlbumName, boolean selectFirstAlbum) {
        ArrayList<MusicData> albumList = new ArrayList<>();
        if (entirePlayList != null) {
            if (entirePlayList.size() > 0) {
                for (int i = 0; i < entirePlayList.size(); i++) {
                    MusicData currentTrack = entirePlayList.get(i);
                    // Tracks with a negative album id are left out of the album list.
                    if (currentTrack != null && currentTrack.albumId > -1) {
                        // A linear scan per track, so building the list takes time quadratic in
                        // library size.
                        if (!albumExistsArray(albumList, currentTrack)) {
                            albumList.add(currentTrack);
                        }
                    }
                }
            }
        }
        if (sortByAlbumName) {
            Collections.sort(albumList, new SortBasedOnAlbumName());
        } else {
            Collections.sort(albumList, new SortBasedOnArtistName());
        }
        this.albumList = albumList;

        if (selectFirstAlbum && albumList != null) {
            if (albumList.size() > 0) {
                if (setAlbumPlaylist(albumList.get(0).albumId)) {
                    createAlbumCoverArt(albumList.get(0));
                }
            }
        }

        // Listeners get albumListReady before thumbnails exist; albumCoverIconsCreated follows
        // when the task finishes.
        handler.post(albumListReadyRunnable);

        // The task gets the same MusicData objects held in entirePlayList, so cover files it
        // resolves stay cached on the library tracks.
        createAlbumArtIcons = new CreateAlbumArtIconsTask();
        createAlbumArtIcons.execute(albumList);
    }

    /**
     * Uses the first track carrying the id; its cover is loaded only when the album produced a
     * non-empty playlist.
     */
    public void selectAlbumById(long albumId) {
        if (entirePlayList != null) {
            if (entirePlayList.size() > 0) {
                MusicData foundAlbumData = null;
                for (int i = 0; i < entirePlayList.size(); i++) {
                    if (albumId == entirePlayList.get(i).albumId) {
                        foundAlbumData = entirePlayList.get(i);
                        break;
                    }
                }
                if (foundAlbumData != null && setAlbumPlaylist(foundAlbumData.albumId)) {
                    createAlbumCoverArt(foundAlbumData);
                }
            }
        }
    }

    /**
     * True when any entry shares the track's album id; album names play no part.
     */
    protected boolean albumExistsArray(ArrayList<MusicData> musicList, MusicData currentTrack) {
        boolean found = false;
        for (int i = 0; i < musicList.size(); i++) {
            if (musicList.get(i).albumId == currentTrack.albumId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Both names are cut to at most MATCHING_CHARS characters and compared ignoring case. Example:
     * 'Greatest Hits Vol. 2' and 'greatest hits vol. 1' both cut to 'greatest ' and match, while
     * 'Live' matches only albums named exactly 'Live', since 'Live at X' stays 'Live at X'. A null
     * name sends an empty playlist and returns false.
     */
    public boolean setAlbumPlaylist(String album) {
        boolean success = false;
        ArrayList<MusicData> filteredList = new ArrayList<>();
        if (album != null) {
            for (MusicData track : entirePlayList) {
                if (track.album != null) {
                    if (track.album.substring(0, Math.min(track.album.length(), MATCHING_CHARS)).equalsIgnoreCase(album.substring(0, Math.min(album.length(), MATCHING_CHARS)))) {
                        filteredList.add(track);
                    }
                }
            }
        }

        // Sent even when empty, replacing the playlist the service and listeners had.
        sendPlayList(filteredList);

        if (filteredList.size() > 0) {
            success = true;
        }
        return success;
    }

    /**
     * Exact id match; a negative id gives an empty playlist, which is still sent. Returns whether
     * any track matched.
     */
    public boolean setAlbumPlaylist(long albumId) {
        ArrayList<MusicData> filteredList = new ArrayList<>();
        if (albumId > -1) {
            for (MusicData track : entirePlayList) {
                if (track.albumId > -1) {
                    if (track.albumId == albumId) {
                        filteredList.add(track);
                    }
                }
            }
        }
        sendPlayList(filteredList);
        return (filteredList.size() > 0);
    }
    //endregion

    /////////////////////////////////////////
    //region ALBUM ART METHODS
    public void setAlbumArtURL(String url) {
        // Null URLs are ignored and repeating the last requested URL does not reload; loading file
        // art leaves that URL recorded, so asking for it again afterwards has no effect.
        if (url != null) {
            if (albumArtURL == null || !url.equals(albumArtURL)) {
                // Both loaders are cancelled first because a cancelled AsyncTask skips
                // onPostExecute, so an older result cannot overwrite this one.
                stopLoadingArt();

                albumArtURL = url;
                loadArtTaskByURL = new LoadAlbumArtURLTask();
                loadArtTaskByURL.execute(albumArtURL);
            }
        }
    }

    public File getAlbumArtFile() {
        return albumArtFile;
    }

    public Bitmap getAlbumArtBitmap() {
        // Never returns null; while no art is loaded, each call creates a new 1x1 bitmap.
        if (albumArtBitmap != null) {
            return albumArtBitmap;
        } else {
            return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        }
    }

    public Bitmap getLocalArtBitmap() {
        // The default artist drawable is loaded lazily and stays until file art replaces it.
        if (localArtBitmap == null) {
            localArtBitmap = Resources.getBitmap(R.drawable.music_artist_art_default);
        }
        return localArtBitmap;
    }

    public void resetStreamingArt() {
        streamingArtBitmap = null;
    }

    public String getAlbumName() {
        String album = "";
        if (currentPlayList != null && currentPlayList.size() > 0) {
            // Clamps the service's index into the list: index 7 with 5 tracks gives 4, and -1
            // gives 0. An empty or absent playlist returns an empty string.
            int currentSongIndex = Math.min(currentPlayList.size()-1, Math.max(0, currentStatus.currentMusicIndex));
            MusicData currentSong = currentPlayList.get(currentSongIndex);
            if (currentSong != null && currentSong.album != null) {
                album = currentSong.album;
            }
        }
        return album;
    }

    protected void createAllAlbumArtFilePaths() {
        if (entirePlayList != null) {
            if (entirePlayList.size() > 0) {
                for (MusicData album : entirePlayList) {
                    String albumName = album.album;
                    album.coverArtFile = getAlbumArtPath(albumName);
                }
            }
        }
    }

    protected File getAlbumArtPath(String album) {
        File fileArtwork = null;

        File externalFolder = Environment.getExternalStorageDirectory();
        File mainMasterFolder = new File(externalFolder, "Music");


        return fileArtwork;
    }

    /**
     * A null file makes the task show the default album drawable.
     */
    public void createAlbumCoverArt(File file) {
        stopLoadingArt();

        albumArtFile = file;
        runTask(file);
    }

    /**
     * albumArtFile changes only when a cover was found; otherwise the previous file stays recorded
     * while the task, given a null coverArtFile, shows the default drawable.
     */
    public void createAlbumCoverArt(MusicData musicData) {
        stopLoadingArt();

        if (setCoverAlbumArtFile(musicData)) {
            albumArtFile = musicData.coverArtFile;
        }
        runTask(musicData.coverArtFile);
    }

    /**
     * Starts a new task on every call; both callers cancel earlier loads through stopLoadingArt
     * first.
     */
    protected void runTask(File file) {
        loadArtTaskByFile = new LoadAlbumArtFileTask();
        loadArtTaskByFile.execute(file);
    }

    /**
     * Looks under the external Music folder for the album's folder and a bitmap file inside it,
     * caching the result on the item. A found file is never searched again, while a failed search
     * leaves coverArtFile null and is retried on the next call. Returns whether the item ends up
     * with a file.
     */
    public boolean setCoverAlbumArtFile(MusicData musicItem) {
        boolean fileExists = false;
        if (musicItem != null) {
            if (musicItem.coverArtFile == null) {
                File externalFolder = Environment.getExternalStorageDirectory();
                File folderArtwork = null;

                File musicFolder = new File(externalFolder, "Music");

                File albumFolder = FileSystemUtil.findAlbumFolder(musicFolder, musicItem.album);
                if (albumFolder != null) {
                    folderArtwork = FileSystemUtil.findBitmapFile(albumFolder);
                }

                musicItem.coverArtFile = folderArtwork;
            }
            if (musicItem.coverArtFile != null) {
                fileExists = true;
            }
        }
        return fileExists;
    }
    //endregion

    /////////////////////////////////////////
    //region MUSIC PLAYBACK CONTROL METHODS
    public void playSong() {
        // While streaming, the command goes to aupeo; otherwise a message goes out only when bound
        // and connected, and is dropped without notice before the connection exists.
        if (streaming) {
            aupeo.playMusic();
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 3, 0, 0);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The index travels in the SONG_INDEX bundle extra rather than in arg1.
     */
    public void playSong(int index) {
        if (streaming) {
            aupeo.playMusic(index);
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Bundle data = new Bundle();
                        data.putInt("SONG_INDEX", index);
                        Message msg = Message.obtain(null, 18, 0, 0);
                        msg.setData(data);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void pauseSong() {
        if (streaming) {
            aupeo.pauseMusic();
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 5, 0, 0);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void resumeSong() {
        if (streaming) {
            aupeo.resumeMusic();
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 6, 0, 0);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stopping a stream also clears the station selection. The service message carries replyTo so
     * the service has a Messenger to answer on.
     */
    public void stopMusic() {
        if (streaming) {
            aupeo.stopMusic();
            stationId = -1;
            stationIndex = -1;
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 4, 0, 0);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Both channels travel in the bundle under LEFT_VOLUME and RIGHT_VOLUME.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (streaming) {
            aupeo.setVolume(leftVolume, rightVolume);
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Bundle data = new Bundle();
                        data.putFloat("LEFT_VOLUME", leftVolume);
                        data.putFloat("RIGHT_VOLUME", rightVolume);
                        Message msg = Message.obtain(null, 8);
                        msg.setData(data);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Has no streaming branch, so it always targets the service; the position travels in arg1.
     */
    public void seekToPosition(int pos) {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 7, pos, 0);
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the service's shuffle request with no payload and, like seekToPosition, ignores
     * streaming mode; shuffleAllContent instead builds the order locally.
     */
    public void shuffle() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 14);
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void skipBack() {
        if (streaming) {
            aupeo.skipBackward();
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 17);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same routing as skipBack, except that a failed send is ignored silently rather than printed.
     */
    public void skipForward() {
        if (streaming) {
            aupeo.skipForward();
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 16);
                        mService.send(msg);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    /**
     * While streaming the argument is ignored and the streamer's converted list is used; otherwise
     * the list is serialized under MUSIC_LIST. currentPlayList and listeners are updated even when
     * nothing could be sent, so they can hold a list the service never received.
     */
    private void sendPlayList(ArrayList<MusicData> playList) {
        if (streaming) {
            currentPlayList = aupeo.getConvertedPlayList();
            handler.post(playlistChangedRunnable);
        } else {
            if (mIsBound) {
                if (mService != null) {
                    try {
                        Bundle data = new Bundle();
                        data.putSerializable("MUSIC_LIST", playList);
                        Message msg = Message.obtain(null, 12);
                        msg.setData(data);
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            currentPlayList = playList;
            handler.post(playlistChangedRunnable);
        }
    }
    //endregion

    /////////////////////////////////////////
    //region SERVICE CONNECTION METHODS
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Registers this client by sending mMessenger as replyTo, after which replies arrive
            // at IncomingHandler.
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // mIsBound stays true, so commands are dropped until onServiceConnected runs again.
            mService = null;
        }
    };

    /**
     * Requests the default playlist, whose reply fills entirePlayList. Polls every second until
     * connected; after destroy, mIsBound is false, so a pending retry ends the loop.
     */
    private void useDefaultPlayList() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, 10, 0, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Service not connected yet; retry shortly
                handler.postDelayed(new Runnable() {
                    public void run() {
                        useDefaultPlayList();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Runs on the Looper of the thread that created the client and re-posts each listener callback
     * through handler instead of calling it directly.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 58:
                    Bundle b = msg.getData();
                    // The status arrives serialized under PLAYER_STATUS; getAlbumName later reads
                    // its currentMusicIndex.
                    MusicPlayerClient.this.currentStatus = (MusicPlayerStatus) b.getSerializable("PLAYER_STATUS");
                    handler.post(statusChangedRunnable);
                    break;
                // Two message codes carry a position in arg1 and are handled alike.
                case 50:
                    MusicPlayerClient.this.currentMillis = msg.arg1;
                    handler.post(positionUpdatedRunnable);
                    break;
                case 55:
                    MusicPlayerClient.this.currentMillis = msg.arg1;
                    handler.post(positionUpdatedRunnable);
                    break;
                case 51:
                    handler.post(didStopRunnable);
                    break;
                case 52:
                    break;
                case 59:
                    // Only the first playlist reply is accepted; entirePlayList is cleared only by
                    // destroy, so later replies are dropped until a new client exists.
                    if (MusicPlayerClient.this.entirePlayList == null) {
                        Bundle bundle = msg.getData();
                        MusicPlayerClient.this.entirePlayList = (ArrayList<MusicData>) bundle.getSerializable("MUSIC_LIST");
                        // Sorts albums by name and queues the first one, which starts its art and
                        // thumbnail loading.
                        createAlbumsList(true, true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    //endregion

    /////////////////////////////////////////
    //region ASYNC TASKS
    public class LoadAlbumArtFileTask extends AsyncTask<File, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(File... params) {
            Bitmap artBitmap;
            // A null file yields the default album drawable; an undecodable file makes decodeFile
            // return null, which dispatchAlbumArtUpdated turns into a 1x1 placeholder.
            File sourceArtBitmapFile = params[0];
            if (sourceArtBitmapFile != null) {
                try {
                    artBitmap = BitmapFactory.decodeFile(sourceArtBitmapFile.getAbsolutePath());
                } catch (Exception e) {
                    artBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    e.printStackTrace();
                }
            } else {
                artBitmap = Resources.getBitmap(R.drawable.music_album_art_default);

            }
            return artBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap art) {
            // Runs on the UI thread only if the task was not cancelled; file art replaces both the
            // shown bitmap and the local fallback.
            albumArtBitmap = art;
            localArtBitmap = art;
            handler.post(albumArtUpdatedRunnable);
        }
    }

    public class CreateAlbumArtIconsTask extends AsyncTask<ArrayList<MusicData>, Void, HashMap<Long, Bitmap>>{

        @Override
        protected HashMap<Long, Bitmap> doInBackground(ArrayList<MusicData>... params) {
            // Builds one thumbnail per album id: resolved cover files are loaded from disk scaled
            // to 50, albums without a cover get the default drawable scaled to width 50, and an
            // exception while loading gives a 1x1 placeholder.
            HashMap<Long, Bitmap> coverList = new HashMap<>();
            Bitmap artBitmap;
            ArrayList<MusicData> sourceArtBitmapFileList = params[0];
            artBitmap = null;

            for (int i = 0; i < sourceArtBitmapFileList.size(); i++) {
                MusicData currentItem = sourceArtBitmapFileList.get(i);

                if (currentItem != null) {
                    // Caches the cover file on the shared MusicData, so later createAlbumCoverArt
                    // calls skip the folder search.
                    if (currentItem.album != null && currentItem.coverArtFile == null) {
                        setCoverAlbumArtFile(currentItem);
                    }
                }
                if (currentItem != null) {
                    if (currentItem.coverArtFile != null) {
                        try {
                            artBitmap = BitmapUtils.loadScaledBitmapFromFile(currentItem.coverArtFile, 50);
                        } catch (Exception e) {
                            artBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            e.printStackTrace();
                        }
                    } else {
                        artBitmap = BitmapUtils.getBitmapScaledToWidth(R.drawable.music_album_art_default, 50);
                    }
                }
                if (artBitmap != null) {
                    // Keyed by album id; the album list holds one track per id, so each album gets
                    // one entry.
                    coverList.put(currentItem.albumId, artBitmap);
                }
            }

            return coverList;
        }

        @Override
        protected void onPostExecute(HashMap<Long, Bitmap> coverList) {
            // Replaces the previous map as a whole before listeners are told.
            bitmapCoverList = coverList;
            handler.post(albumCoverIconsCreatedRunnable);
        }
    }

    public class LoadAlbumArtURLTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String...params) {
            Bitmap artBitmap = null;

            String sourceArtBitmapURL = params[0];
            // A null URL returns null; network or decode exceptions give a 1x1 placeholder, and a
            // stream decodeStream cannot read gives null.
            if (sourceArtBitmapURL != null) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sourceArtBitmapURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // The inner finally closes the stream and the outer one disconnects, on
                    // success and failure alike.
                    try {
                        artBitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                } catch (Exception e) {
                    artBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return artBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap art) {
            // URL art replaces the shown and streaming bitmaps but leaves localArtBitmap, so the
            // local fallback survives streaming.
            albumArtBitmap = art;
            streamingArtBitmap = art;
            handler.post(albumArtUpdatedRunnable);
        }
    }
    //endregion

    /////////////////////////////////////////
    //region UTILITY METHODS
    private void stopLoadingArt() {
        // cancel(true) may interrupt the background work and stops onPostExecute from running, so
        // a slow earlier load cannot overwrite newer art; the icon task is not cancelled here.
        if (loadArtTaskByFile != null) {
            loadArtTaskByFile.cancel(true);
        }
        if (loadArtTaskByURL != null) {
            loadArtTaskByURL.cancel(true);
        }
    }

    /**
     * Unbinds and clears instance state but leaves the static client pointing here; get(Context)
     * then sees the null handler and builds a new client. Static listeners are not removed and
     * carry over to that new instance.
     */
    public void destroy() {
        songIndex = 0;
        if (mIsBound && context != null) {
            context.unbindService(mConnection);
        }
        mService = null;
        mIsBound = false;
        mMessenger = null;
        handler = null;
        context = null;
        loadArtTaskByFile = null;
        loadArtTaskByURL = null;
        entirePlayList = null;
        currentPlayList = null;
        albumList = null;
        currentMillis = 0;
        currentStatus = null;
        albumArtFile = null;
        albumArtURL = null;
        albumArtBitmap = null;
        streamingArtBitmap = null;
        localArtBitmap = null;
        aupeo = null;
        streaming = false;
        stationIndex = -1;
        stationId = -1;
    }
    //endregion

    /////////////////////////////////////////
    //region COMPARATORS
    public class SortBasedOnArtistName implements Comparator<MusicData> {
        @Override
        public int compare(MusicData md1, MusicData md2)
        {
            // Case-insensitive artist order, used when createAlbumsList is not sorting by album
            // name.
            return md1.artist.compareToIgnoreCase(md2.artist);
        }
    }

    public class SortBasedOnAlbumName implements Comparator<MusicData> {
        @Override
        public int compare(MusicData md1, MusicData md2)
        {
            // Case-insensitive album order, used by the initial album list built from the first
            // playlist reply.
            return md1.album.compareToIgnoreCase(md2.album);
        }
    }
    //endregion

    /////////////////////////////////////////
    //region INTERFACES
    public interface Listener {
        void didStop();
        void positionUpdated(int millis);
        void playerStatusChanged(MusicPlayerStatus status);
        void playlistChanged(ArrayList<MusicData> playlist);
        void albumListReady(ArrayList<MusicData> albums);
        void albumArtUpdated(Bitmap bitmap);
        void albumCoverIconsCreated(HashMap<Long, Bitmap> coverList);
    }
    //endregion
}
