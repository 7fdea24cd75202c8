package cn.dalbenor.lib;

import android.content.Context;
import android.media.AudioManager;

public class AudioMgr
{
    static AudioManager _mgr = null;
    public static void init()
    {
        _mgr = (AudioManager)DalbenorLib.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * percent is a fraction of the maximum, truncated. For example, 0.5 of 15 gives 7. init() must
     * run first.
     */
    public static void setMusicVolume(double percent)
    {
        double max = _mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        _mgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(max * percent), AudioManager.FLAG_ALLOW_RINGER_MODES);
    }
}
