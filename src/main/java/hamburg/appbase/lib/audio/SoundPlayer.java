/*
 * Plays short notification sounds from a SoundPool through a single shared instance. load must run
 * first: it builds the pool once, loads every given resource and stores the context's
 * AudioManager. play looks up a loaded sound by its resource id and scales the requested volumes
 * by the current notification volume fraction.
 */
package hamburg.appbase.lib.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundPlayer {

    public static final SoundPlayer INSTANCE = new SoundPlayer();

    private SoundPool soundPool = null;
    /**
     * Maps each raw resource id to the sound id SoundPool assigned when loading it.
     */
    private SparseIntArray soundIds = new SparseIntArray();
    private AudioManager audioManager;

    private SoundPlayer() {
    }

    /**
     * Current notification volume over its maximum; for example, 5 of 15 gives about 0.33.
     */
    private float getVolumeFraction() {
        float volume = (float)audioManager.getStreamVolume( AudioManager.STREAM_NOTIFICATION );
        float maxVolume = (float)audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION );
        return volume / maxVolume;
    }

    /**
     * A volume of -1 means use the system fraction alone; any other value is scaled by it.
     * Example: leftVolume 0.5 at fraction 0.4 plays at 0.2. An unloaded resId looks up sound id 0.
     */
    public void play(int resId, float leftVolume, float rightVolume) {
        float currentVolume = getVolumeFraction();
        int soundId = soundIds.get(resId);
        if (leftVolume != -1) leftVolume *= currentVolume;
        else leftVolume = currentVolume;
        if (rightVolume != -1) rightVolume *= currentVolume;
        else rightVolume = currentVolume;
        if (soundPool != null) soundPool.play(soundId, leftVolume, rightVolume, 1, 0, 1f);
    }

    public void load(int[] resIds, Context context) {

        // Later calls are ignored, so resources passed after the first load are not added.
        if (soundPool != null)
            return;

        // API 21 and later use AudioAttributes with the builder; older versions use the
        // stream-type constructor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            // Allows as many simultaneous streams as there are resources.
            soundPool = new SoundPool(resIds.length, AudioManager.STREAM_NOTIFICATION, 0);
        }

        for (int resId : resIds)
            soundIds.put(resId, soundPool.load(context, resId, 1));

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
