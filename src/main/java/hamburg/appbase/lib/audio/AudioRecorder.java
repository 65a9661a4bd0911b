/*
 * Records microphone audio as AAC in an MPEG-4 file in the app's cache directory, through a single
 * shared instance. start creates a fresh MediaRecorder and a uniquely named temp file. stop ends
 * and releases the recorder and returns that file. The recorder field doubles as the recording
 * flag, so only one recording can run at a time.
 */
package hamburg.appbase.lib.audio;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class AudioRecorder {

    /**
     * The single shared instance; the private constructor prevents others.
     */
    public static final AudioRecorder INSTANCE = new AudioRecorder();

    private MediaRecorder recorder = null;
    private File outputFile = null;
    private long startTimeMillis = 0;

    private AudioRecorder() {
    }

    private boolean deleteIfExists(File path) {
        return path.exists() && path.delete();
    }

    private File createTempOutputFile(Context context) {
        try {
            // A random UUID prefix gives each recording its own file. Null is returned when the
            // file cannot be created.
            return File.createTempFile(UUID.randomUUID().toString(), ".m4a", context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Whole seconds since the last start; for example, 2,500 ms elapsed gives 2.
     */
    public int elapsedSeconds() {
        return (int)((new Date().getTime()-startTimeMillis)/1000);
    }

    public boolean start(Context context) {

        // Refuses to start while a recording is in progress.
        if (recorder != null)
            return false;

        try {
            startTimeMillis = new Date().getTime();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            outputFile = createTempOutputFile(context);
            // Removes the empty temp file just created, leaving its path for the recorder to write
            // a new file.
            deleteIfExists(outputFile);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in setup, including a null output file, releases the partial recorder,
            // so isRecording stays false and start can be retried.
            if (recorder != null)
                recorder.release();
            recorder = null;
            return false;
        }
    }

    /**
     * Returns the last output file even when not recording, or null if start() never ran. A
     * failing stop still releases and clears recorder so start() can run again.
     */
    public File stop() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        }
        return outputFile;
    }

    public boolean isRecording() {
        return recorder != null;
    }
}
