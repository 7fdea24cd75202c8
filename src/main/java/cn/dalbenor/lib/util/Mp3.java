package cn.dalbenor.lib.util;

import android.media.MediaPlayer;

import cn.dalbenor.lib.DalbenorLib;

public class Mp3 {
    /**
     * Plays a raw resource through DalbenorLib's context; the player is released when it
     * finishes. Does nothing when no player can be made for the resource.
     */
    public static void play(int rawResId, boolean loop) {
        MediaPlayer player = MediaPlayer.create(DalbenorLib.getContext(), rawResId);
        if (player == null) {
            return;
        }
        player.setLooping(loop);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
