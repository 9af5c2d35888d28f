/*
 * Runs a background music player that clients drive through Messenger messages. IncomingHandler
 * maps each request code to a method that controls one MediaPlayer over the current playlist, and
 * most of these then broadcast a serialized MusicPlayerStatus to every registered client. The
 * methods share the playlist, the index currentlyPlaying (-1 after a new playlist is set), the
 * paused flag and the stereo volume. Clients must send MSG_REGISTER_CLIENT with a replyTo
 * Messenger to get broadcasts, including position ticks every 200 ms while playing. Playback
 * starts asynchronously: playMusic prepares the track, onPrepared starts it, and onCompletion
 * moves to the next track, wrapping to the first.
 */
package com.garvivex.android.chameleon.services.music;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MusicPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    private static final String LOG_TAG = "MusicPlayerService";

    // Client message requests
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;

    public static final int MSG_PLAY = 3;
    public static final int MSG_STOP = 4;
    public static final int MSG_PAUSE = 5;
    public static final int MSG_RESUME = 6;
    public static final int MSG_SEEK = 7;
    public static final int MSG_SET_VOLUME = 8;

    public static final int MSG_GET_ALL_MUSIC_LIST = 10;
    public static final int MSG_SHUTDOWN_SERVICE = 11;
    public static final int MSG_SET_PLAYLIST = 12;
    public static final int MSG_GET_STATUS = 13;
    public static final int MSG_SHUFFLE = 14;
    public static final int MSG_GET_CURRENT_PLAY_LIST = 15;
    public static final int MSG_SKIP_FORWARD = 16;
    public static final int MSG_SKIP_BACKWARD = 17;
    public static final int MSG_PLAY_TRACK = 18;

    // Server Message Callbacks
    public static final int MSG_POSITION_UPDATE = 50;
    public static final int MSG_DID_STOP = 51;
    public static final int MSG_DID_PLAY = 52;
    public static final int MSG_DID_PAUSE = 53;
    public static final int MSG_DID_RESUME = 54;
    public static final int MSG_DID_SEEK = 55;
    public static final int MSG_RECEIVE_CURRENT_PLAY_LIST = 56;
    public static final int MSG_DID_VOLUME = 57;
    public static final int MSG_RECEIVE_STATUS_UPDATE = 58;
    public static final int MSG_RECIEVE_ALL_MUSIC_LIST = 59;

    // Bundle keys
    public static final String KEY_MUSIC_POSITION = "MUSIC_POSITION";
    public static final String KEY_SONG_ID = "SONG_ID";
    public static final String KEY_LEFT_VOLUME = "LEFT_VOLUME";
    public static final String KEY_RIGHT_VOLUME = "RIGHT_VOLUME";
    public static final String KEY_SONG_INDEX = "SONG_INDEX";
    public static final String KEY_MUSICDATA_LIST = "MUSIC_LIST";
    public static final String KEY_SATUS = "PLAYER_STATUS";

    /**
     * Runs only the position ticker set up in onCreate, and is shut down in onDestroy.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    /**
     * Reply Messengers of registered clients. add does not check for duplicates, so a client that
     * registers twice gets every broadcast twice until it unregisters twice. A client whose send
     * throws RemoteException is dropped.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * The single Messenger that onBind returns to every client, so all requests reach
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private ArrayList<MusicData> allMusicList = null;
    private ArrayList<MusicData> currentPlayList = null;

    private boolean paused;

    /**
     * Index into the current playlist, or -1 when setCurrentPlayList has cleared the selection.
     * Skip and play requests read and move it.
     */
    private int currentlyPlaying = 0;
    /**
     * Average of the left and right volumes. It only feeds the status and is never applied to the
     * player.
     */
    private float volume = 1.0f;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Left and right volumes persist across tracks: each new player gets them in playMusic and
     * again in onPrepared.
     */
    float leftVolume = 1.0f;

    float rightVolume = 1.0f;

    @Override
    public void onCreate() {
        super.onCreate();

        myScheduledExecutorService = Executors
                .newScheduledThreadPool(1);
        final Handler mainHandler = new Handler();
        // Ticks on the executor's own thread, first after 200 ms and then 200 ms after each run
        // ends; each tick posts the check to the main thread. It sends nothing while there is no
        // player or it is not playing. arg1 carries the position in milliseconds.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying() == true) {
                                Message msg = Message.obtain(null, MSG_POSITION_UPDATE,
                                        mMediaPlayer.getCurrentPosition(), 0, 0);
                                sendMessageToClients(msg);
                            }
                        }
                    }
                });
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // ignored.
        return START_STICKY;
    }

    /**
     * Releases the player instead of only stopping it, so the next play builds a new one. The
     * index is kept, so MSG_PLAY restarts the same track from its beginning. Both messages are
     * sent even when nothing was playing.
     */
    public void stopMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        paused = false;
        sendMessageToClients(Message.obtain(null, MSG_DID_STOP));
        sendStatusToAllClients();
    }

    /**
     * Does nothing and sends nothing when there is no player.
     */
    public void pauseMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            paused = true;
            sendMessageToClients(Message.obtain(null, MSG_DID_PAUSE));
            sendStatusToAllClients();
        }
    }

    public void resumeMusic() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            paused = false;
            sendMessageToClients(Message.obtain(null, MSG_DID_RESUME));
            sendStatusToAllClients();
        }
    }

    /**
     * pos is in milliseconds, as MediaPlayer.seekTo expects. The same value is echoed back to
     * clients in arg1 of MSG_DID_SEEK.
     */
    public void seekToPosition(int pos) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos);
            sendMessageToClients(Message.obtain(null, MSG_DID_SEEK, pos, 0, 0));
            sendStatusToAllClients();
        }
    }

    /**
     * The values are stored even with no player, so the next track uses them. For example, left
     * 1.0 and right 0.5 give a reported volume of 0.75.
     */
    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }

        volume = 0.5f * (leftVolume + rightVolume);

        Message msg = Message.obtain(null, MSG_DID_VOLUME);
        Bundle b = new Bundle();
        b.putFloat(KEY_LEFT_VOLUME, left);
        b.putFloat(KEY_RIGHT_VOLUME, right);
        msg.setData(b);
        sendMessageToClients(msg);

        sendStatusToAllClients();
    }

    /**
     * When no track is selected (-1), starts at index 0. If the playlist is empty it returns
     * early, and no status is sent.
     */
    public void playMusic() {
        if (currentlyPlaying == -1) {
            if (getCurrentPlayList().size() <= 0) {
                return;
            }
            currentlyPlaying = 0;
        }
        playMusic(currentlyPlaying);
    }

    /**
     * A negative position, or one at or past the playlist size, does nothing and sends no message.
     * The track URI comes from the MediaStore id, and any previous player is released first so
     * only one exists at a time.
     */
    public void playMusic(int position) {

        ArrayList<MusicData> playlist = getCurrentPlayList();

        if (position >= 0 && position < playlist.size()) {

            final long id = playlist.get(position).id;
            Uri TRACK_URI = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id);
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Set to true only once prepareAsync has been called. Any caught exception leaves it
            // false, and the cleanup below then runs.
            boolean preparing = false;
            try {
                mMediaPlayer.setDataSource(getApplicationContext(), TRACK_URI);
                // The index is updated only after setDataSource succeeds. If it throws, the error
                // is printed, the player is released and status is still broadcast.
                currentlyPlaying = position;
                mMediaPlayer.setVolume(leftVolume, rightVolume);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.prepareAsync();
                preparing = true;
                // MSG_DID_PLAY is sent as soon as preparation begins, before audio starts. Until
                // onPrepared runs, the status reports playing as false.
                sendMessageToClients(Message.obtain(null, MSG_DID_PLAY));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On failure the player is dropped and clients are told playback stopped.
            // currentlyPlaying may already hold the new index if the failure came after
            // setDataSource.
            if (!preparing) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                paused = false;
                sendMessageToClients(Message.obtain(null, MSG_DID_STOP));
            }
            sendStatusToAllClients();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Volume is set again just before start. The status broadcast that follows is the first to
        // report playing as true.
        mp.setVolume(leftVolume, rightVolume);
        mp.start();
        paused = false;
        sendStatusToAllClients();
    }

    private void shutdownService() {
        // This ends only the started state. While clients are still bound, Android keeps the
        // service alive until they unbind, and only then does onDestroy run.
        Intent intent = new Intent(MusicPlayerService.this,
                MusicPlayerService.class);
        stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player so no audio continues after the service is gone.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (myScheduledExecutorService != null) {
            // Stops further ticks. A tick already posted to the main handler may still run after
            // this.
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Requests that need an answer (the music list, the current playlist, the status)
            // reply to msg.replyTo. The sender does not have to be registered to get that reply.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_PLAY:
                    Bundle bundle = msg.getData();
                    playMusic();
                    break;
                case MSG_PLAY_TRACK:
                    Bundle bundle1 = msg.getData();
                    // Bundle.getInt returns 0 when the key is missing, so a request without an
                    // index plays the first track.
                    int position = bundle1.getInt(KEY_SONG_INDEX);
                    playMusic(position);
                    break;
                case MSG_STOP:
                    stopMusic();
                    break;
                case MSG_PAUSE:
                    pauseMusic();
                    break;
                case MSG_RESUME:
                    resumeMusic();
                    break;
                case MSG_SEEK:
                    // arg1 carries the target position in milliseconds.
                    seekToPosition(msg.arg1);
                    break;
                case MSG_SET_VOLUME:
                    Bundle b = msg.getData();
                    // A missing key reads as 0.0f, so that side is muted.
                    setVolume(b.getFloat(KEY_LEFT_VOLUME),
                            b.getFloat(KEY_RIGHT_VOLUME));
                    break;
                case MSG_GET_ALL_MUSIC_LIST:
                    sendClientAllMusicList(msg.replyTo);
                    break;
                case MSG_SHUTDOWN_SERVICE:
                    shutdownService();
                    break;
                case MSG_SET_PLAYLIST:
                    Bundle b1 = msg.getData();
                    // If the key is missing this yields null. getCurrentPlayList later replaces
                    // null with an empty list.
                    ArrayList<MusicData> list = (ArrayList<MusicData>) b1
                            .getSerializable(KEY_MUSICDATA_LIST);
                    setCurrentPlayList(list);
                    break;
                case MSG_GET_STATUS:
                    sendStatusToClient(msg.replyTo);
                    break;
                case MSG_SHUFFLE:
                    shuffleCurrentPlayList();
                    break;
                case MSG_GET_CURRENT_PLAY_LIST:
                    sendClientCurrentPlayList(msg.replyTo);
                    break;
                case MSG_SKIP_FORWARD:
                    skipForward();
                    break;
                case MSG_SKIP_BACKWARD:
                    skipBackward();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Installs the list and stops playback, which already broadcasts status once. It then marks no
     * track selected with -1 and broadcasts again so clients see the -1 index.
     */
    private void setCurrentPlayList(ArrayList<MusicData> list) {
        currentPlayList = list;
        stopMusic();
        currentlyPlaying = -1;
        sendStatusToAllClients();
    }

    /**
     * Lazily creates an empty list, so callers never get null.
     */
    private ArrayList<MusicData> getCurrentPlayList() {
        if (currentPlayList == null) {
            currentPlayList = new ArrayList<MusicData>();
        }
        return currentPlayList;
    }

    /**
     * Queries MediaStore again on every request, sorted by album ascending. It keeps only rows
     * whose IS_MUSIC value is above 0, and the result also overwrites allMusicList.
     */
    private ArrayList<MusicData> getAllMusicList() {
        allMusicList = new ArrayList<MusicData>();

        ContentResolver contentResolver = getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.Media.ALBUM
                + " ASC";

        Cursor cursor = contentResolver.query(uri, null, null, null, sortOrder);

        // A null or empty cursor yields an empty list.
        if (cursor != null && cursor.moveToFirst()) {

            int title = cursor
                    .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int artist = cursor
                    .getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int album = cursor
                    .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int isMusic = cursor
                    .getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC);
            int duration = cursor
                    .getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            int id = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int albumId = cursor
                    .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);

            do {
                if (cursor.getInt(isMusic) > 0) {
                    MusicData musicData = new MusicData();
                    musicData.id = cursor.getLong(id);
                    musicData.title = cursor.getString(title);
                    musicData.artist = cursor.getString(artist);
                    musicData.album = cursor.getString(album);
                    musicData.duration = cursor.getInt(duration);
                    musicData.albumId = cursor.getLong(albumId);
                    allMusicList.add(musicData);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return allMusicList;
    }

    private void sendClientAllMusicList(Messenger clientMessenger) {
        Message msg = Message.obtain(null, MSG_RECIEVE_ALL_MUSIC_LIST);
        Bundle b = new Bundle();
        b.putSerializable(KEY_MUSICDATA_LIST, getAllMusicList());
        msg.setData(b);
        sendMessageToClient(clientMessenger, msg);
    }

    private void sendClientCurrentPlayList(Messenger clientMessenger) {
        Message msg = Message.obtain(null, MSG_RECEIVE_CURRENT_PLAY_LIST);
        Bundle b = new Bundle();
        b.putSerializable(KEY_MUSICDATA_LIST, getCurrentPlayList());
        msg.setData(b);
        sendMessageToClient(clientMessenger, msg);
    }

    /**
     * Builds a fresh snapshot on every call. playing is read live from the player, so it is false
     * while a track is still preparing or paused. shuffleOn and busy keep their defaults.
     */
    private MusicPlayerStatus getStatus() {
        MusicPlayerStatus status = new MusicPlayerStatus();
        status.currentMusicIndex = currentlyPlaying;
        status.paused = paused;
        if (mMediaPlayer == null) {
            status.playing = false;
        } else {
            status.playing = mMediaPlayer.isPlaying();
        }
        status.currentPlayList = getCurrentPlayList();
        status.volume = volume;
        return status;
    }

    private void sendStatusToClient(Messenger clientMessenger) {
        Message msg = Message.obtain(null, MSG_RECEIVE_STATUS_UPDATE);
        Bundle b = new Bundle();
        b.putSerializable(KEY_SATUS, getStatus());
        msg.setData(b);
        sendMessageToClient(clientMessenger, msg);
    }

    private void sendStatusToAllClients() {
        Message msg = Message.obtain(null, MSG_RECEIVE_STATUS_UPDATE);
        Bundle b = new Bundle();
        b.putSerializable(KEY_SATUS, getStatus());
        msg.setData(b);
        sendMessageToClients(msg);
    }

    /**
     * Shuffles a copy of the playlist, then installs it (stopping playback and setting the index
     * to -1) and plays its first track. On an empty list, playMusic(0) does nothing.
     */
    private void shuffleCurrentPlayList() {
        ArrayList<MusicData> play = getCurrentPlayList();
        ArrayList<MusicData> shuffled = new ArrayList<MusicData>(play.size());
        for (MusicData musicData : play) {
            shuffled.add(musicData);
        }
        Collections.shuffle(shuffled);
        setCurrentPlayList(shuffled);
        playMusic(0);
    }

    private void skipForward() {
        ArrayList<MusicData> play = getCurrentPlayList();
        // Wraps to the start after the last track. For example, with size 3 and index 2, 3 > 3 is
        // false, so the index becomes 0. From -1 on a non-empty list it moves to 0. On an empty
        // list, playMusic returns without doing anything.
        if (play.size() > currentlyPlaying + 1) {
            currentlyPlaying++;
            playMusic();
        } else {
            currentlyPlaying = 0;
            playMusic();
        }
    }

    private void skipBackward() {
        ArrayList<MusicData> play = getCurrentPlayList();
        // Wraps to the last track. From index 0 (or from -1) it jumps to size - 1. On an empty
        // list that is -1, and playMusic then returns because the list is empty.
        if (currentlyPlaying - 1 >= 0) {
            currentlyPlaying--;
            playMusic();
        } else {
            currentlyPlaying = play.size() - 1;
            playMusic();
        }
    }

    private void sendMessageToClient(Messenger client, Message msg) {
        try {
            // A RemoteException means the client's side is gone. That client is removed from
            // mClients, if it is there.
            client.send(msg);
        } catch (RemoteException e) {
            mClients.remove(client);
        }
    }

    private void sendMessageToClients(Message msg) {
        // Goes backwards because sendMessageToClient may remove the current client, and removing
        // at index i leaves the lower indices still valid. Each client gets its own copy from
        // Message.obtain(msg), because a Message can be sent only once.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            Messenger client = mClients.get(i);
            sendMessageToClient(client, Message.obtain(msg));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        skipForward();
    }
}
