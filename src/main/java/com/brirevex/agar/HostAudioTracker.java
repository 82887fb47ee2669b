/*
 * Wraps MediaPlayer, SoundPool and AudioTrack so one global percentage, mCurrentVolume, scales
 * every volume the app sets. Registered objects are held by weak references together with the last
 * per-channel volume requested. The wrapper setters record the clamped request and apply it
 * scaled. reduceVolumes and restoreVolumes change the percentage and re-apply it to every live
 * object through setVolumes, and to the native layer once enableNativeVolume has been called.
 */
package com.brirevex.agar;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HostAudioTracker {
    /**
     * Percentage 0..100 applied as a multiplier by loudness; 100 leaves requested volumes
     * unchanged.
     */
    static int mCurrentVolume = 100;
    static boolean mNativeEnabled = false;

    static class MediaPlayerInfo {
        WeakReference<MediaPlayer> mp;
        /**
         * The last unscaled volume the app asked for, kept so it can be re-scaled when the
         * percentage changes.
         */
        float leftVolume = 1.0f, rightVolume = 1.0f;

        MediaPlayerInfo(MediaPlayer x) {
            mp = new WeakReference<MediaPlayer>(x);
        }
    }

    static class SoundPoolInfo {
        WeakReference<SoundPool> sp;
        /**
         * Holds a left/right pair per stream id: index 2*id is left and 2*id+1 is right.
         */
        float[] volumes = new float[0];

        SoundPoolInfo(SoundPool x) {
            sp = new WeakReference<SoundPool>(x);
        }
    }

    static class AudioTrackInfo {
        WeakReference<AudioTrack> at;
        float leftVolume = 1.0f, rightVolume = 1.0f;

        AudioTrackInfo(AudioTrack x) {
            at = new WeakReference<AudioTrack>(x);
        }
    }

    static List<MediaPlayerInfo> mMediaPlayers = new ArrayList<MediaPlayerInfo>();
    static List<SoundPoolInfo> mSoundPools = new ArrayList<SoundPoolInfo>();
    static List<AudioTrackInfo> mAudioTracks = new ArrayList<AudioTrackInfo>();

    static final float clamp(float x) {
        if (x < 0.0f)
            return 0.0f;
        if (x > 1.0f)
            return 1.0f;
        return x;
    }

    static void reduceVolumes(int percentage) {
        mCurrentVolume = percentage;
        setVolumes();
    }

    static void restoreVolumes() {
        mCurrentVolume = 100;
        setVolumes();
    }

    /**
     * Entries whose object has been garbage-collected are skipped, but they stay in the lists.
     */
    synchronized private static void setVolumes() {
        boolean lastSeenCollected = false;
        if (mNativeEnabled) {
            try {
                Log.i("BrirevexNative", "Setting native volume");
                setNativeVolume(mCurrentVolume);
            } catch (Exception e) {
                Log.i("BrirevexNative", "Exception", e);
                Agar.reportException(e);
            }
        }

        for (MediaPlayerInfo x : mMediaPlayers) {
            MediaPlayer mp = x.mp.get();
            if (mp == null) {
                lastSeenCollected = true;
                continue;
            }
            try {
                mp.setVolume(loudness(x.leftVolume), loudness(x.rightVolume));
            } catch (IllegalStateException illegal) {
                // ignored
            } catch (Exception z) {
                Agar.LogDebug("MediaPlayer.setVolume", z);
            }
        }

        for (SoundPoolInfo x : mSoundPools) {
            SoundPool sp = x.sp.get();
            if (sp == null) {
                lastSeenCollected = true;
                continue;
            }
            for (int i = 0; i < x.volumes.length; i += 2) {
                try {
                    // The array index pair maps back to the stream id, so i = 6 applies entries 6
                    // and 7 to stream 3.
                    sp.setVolume(i / 2, loudness(x.volumes[i]), loudness(x.volumes[i+1]));
                } catch (Exception e) {
                    Agar.LogDebug("SoundPool.setVolume", e);
                }
            }
        }

        for (AudioTrackInfo x : mAudioTracks) {
            AudioTrack at = x.at.get();
            if (at == null) {
                lastSeenCollected = true;
                continue;
            }
            try {
                at.setStereoVolume(loudness(at, x.leftVolume), loudness(at, x.rightVolume));
            } catch (Exception e) {
                Agar.LogDebug("AudioTrack.setVolume", e);
            }
        }
    }

    static final float loudness(float y) {
        // Scales a 0..1 volume by the global percentage: at 50%, 0.8 becomes 0.4.
        return mCurrentVolume * y / 100.0f;
    }

    static final float loudness(AudioTrack at, float y) {
        // Scales within the track's own range as (max - min) * y * percent / 100 + min. For
        // example, with range 0..1, y = 1 and 50%, the result is 0.5.
        return loudness((at.getMaxVolume() - at.getMinVolume()) * y) + at.getMinVolume();
    }

    // these manipulate the list
    public static void register(MediaPlayer mp) {
        mMediaPlayers.add(new MediaPlayerInfo(mp));
        // A new player starts at full requested volume, scaled to the current percentage.
        mp.setVolume(loudness(1.0f), loudness(1.0f));
    }

    public static void register(SoundPool sp) {
        // No volume is applied yet because a pool has no streams until play; volumes are recorded
        // per stream as they start.
        mSoundPools.add(new SoundPoolInfo(sp));
    }

    public static void register(AudioTrack at) {
        mAudioTracks.add(new AudioTrackInfo(at));
        at.setStereoVolume(loudness(1.0f), loudness(1.0f));
    }

    // these mimic the regular interfaces using the list
    public static MediaPlayer android_media_MediaPlayer_create(Context context, int resid) {
        MediaPlayer mp = MediaPlayer.create(context, resid);
        if (mp != null) register(mp);
        return mp;
    }

    public static MediaPlayer android_media_MediaPlayer_create(Context context, Uri uri) {
        MediaPlayer mp = MediaPlayer.create(context, uri);
        if (mp != null) register(mp);
        return mp;
    }

    public static MediaPlayer android_media_MediaPlayer_create(Context context, Uri uri, SurfaceHolder holder) {
        MediaPlayer mp = MediaPlayer.create(context, uri, holder);
        if (mp != null) register(mp);
        return mp;
    }

    synchronized private static void setStreamVolume(SoundPoolInfo spi, int streamid, float left, float right) {
        // The pair array grows to fit the id, so id 3 needs length 8; existing pairs are copied
        // over and new slots start at 0.
        if ((streamid * 2) + 2 > spi.volumes.length) {
            float [] newvolumes = new float [(streamid * 2) + 2];
            System.arraycopy(spi.volumes, 0, newvolumes, 0, spi.volumes.length);
            spi.volumes = newvolumes;
        }
        spi.volumes[streamid*2] = clamp(left);
        spi.volumes[streamid*2+1] = clamp(right);
    }

    public static int android_media_SoundPool_play(SoundPool sp, int streamid, float left, float right, int priority, int loop, float rate) {
        // The id returned by play, not the one passed in, is the stream whose volume gets
        // recorded.
        int retval = sp.play(streamid, loudness(clamp(left)), loudness(clamp(right)), priority, loop, rate);
        for (SoundPoolInfo spi : mSoundPools) {
            // remember the requested volume for the new stream
            if (spi.sp.get() == sp) {
                setStreamVolume(spi, retval, left, right);
                break;
            }
        }
        return retval;
    }

    public static int SoundPoolPlay(SoundPool sp, int streamid, float left, float right, int priority, int loop, float rate) {
        return android_media_SoundPool_play(sp, streamid, left, right, priority, loop, rate);
    }

    public static void android_media_SoundPool_setVolume(SoundPool sp, int streamid, float left, float right) {
        // Records the volume for later reduceVolumes or restoreVolumes, and applies it scaled now.
        for (SoundPoolInfo spi : mSoundPools) {
            if (spi.sp.get() == sp) {
                setStreamVolume(spi, streamid, left, right);
                break;
            }
        }
        // A pool that was never registered still gets the scaled volume, but nothing is recorded
        // for later rescaling.
        sp.setVolume(streamid, loudness(clamp(left)), loudness(clamp(right)));
    }

    public static void android_media_MediaPlayer_setVolume(MediaPlayer mp, float left, float right) {
        left = clamp(left);
        right = clamp(right);
        for (MediaPlayerInfo mpi : mMediaPlayers) {
            if (mpi.mp.get() == mp) {
                mpi.leftVolume = left;
                mpi.rightVolume = right;
                break;
            }
        }
        // An unregistered player is scaled once here and is not updated by later reduceVolumes or
        // restoreVolumes.
        mp.setVolume(loudness(left), loudness(right));
    }

    public static int android_media_AudioTrack_setStereoVolume(AudioTrack at, float left, float right) {
        left = clamp(left);
        right = clamp(right);
        for (AudioTrackInfo ati : mAudioTracks) {
            if (ati.at.get() == at) {
                ati.leftVolume = left;
                ati.rightVolume = right;
                break;
            }
        }
        return at.setStereoVolume(loudness(at, left), loudness(at, right));
    }

    public static int setVolume(AudioTrack at, float left, float right) {
        return android_media_AudioTrack_setStereoVolume(at, left, right);
    }

    public static void setVolume(MediaPlayer mp, float left, float right) {
        android_media_MediaPlayer_setVolume(mp, left, right);
    }

    static native void setNativeVolume(int volume);

    static int enableNativeVolume() {
        Log.i(Agar.LOGTAG, "enableNativeVolume");
        // After this, every setVolumes call also pushes the percentage to the native side. The
        // current percentage is returned so the caller can start in step.
        mNativeEnabled = true;
        return mCurrentVolume;
    }
}
