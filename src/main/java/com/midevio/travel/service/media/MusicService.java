/*
 * Plays one audio URL in a started service. Each start command with a "url" extra resets the
 * MediaPlayer, sets that source and prepares it. The base onStartCommand then calls onStart, which
 * starts playback. A "PLAYING" broadcast toggles between pause and resume. When the track ends,
 * stopSelf leads to onDestroy, which stops and releases the player and unregisters the receiver.
 */
package com.midevio.travel.service.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;

import com.midevio.travel.utils.Logger;

import java.io.IOException;

public class MusicService extends Service {
    private MediaPlayer player;
    private MusicReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // The player and receiver are each created once per service instance.
        if(player==null){
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The service ends as soon as the track finishes playing.
                    stopSelf();
                }
            });
        }

        if(receiver == null){
            receiver = new MusicReceiver();
            IntentFilter filter = new IntentFilter();
            // Only this action reaches MusicReceiver, which toggles playback.
            filter.addAction("PLAYING");
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.debug("onStartCommand");

        if(intent != null){
            Bundle extras = intent.getExtras();
            if (extras  != null) {
                Object url = extras.get("url");
                if (url != null) {
                    try {
                        // prepare() is synchronous, so it blocks here on the main thread until the
                        // source is ready. An IOException is only logged and leaves the player
                        // unprepared. reset() first lets a later start command set another source.
                        player.reset();
                        player.setDataSource((String)url);
                        player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Service's default onStartCommand calls onStart, so playback begins only after the
        // prepare above has run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Runs once for each start command that passes through the base onStartCommand.
        player.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped before release frees its resources.
        player.stop();
        player.release();
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    public class MusicReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("PLAYING")) {
                // Each broadcast flips the state: it pauses while playing and starts otherwise.
                if(player.isPlaying()){
                    player.pause();
                }else {
                    player.start();
                }
            }

        }
    }
}
