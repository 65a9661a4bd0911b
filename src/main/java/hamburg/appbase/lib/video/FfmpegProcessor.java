/*
 * Runs ffmpeg commands through the FFmpeg Android wrapper as a process-wide singleton, exposing
 * video scaling, thumbnail extraction and progress figures. Each public job first refuses to start
 * while a command is running. It then loads the ffmpeg binary once through initFfmpeg, copies the
 * caller's stream into a temporary cache file and runs ffmpeg with an -i input and an output path.
 * Thumbnails take one extra ffmpeg -i probe to read the clip length before choosing the frame
 * time. onProgress callbacks update shared duration, progress and start-time fields, which
 * getPercent and estimateRemaining read while a job runs.
 */
package hamburg.appbase.lib.video;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class FfmpegProcessor {
    /**
     * The only instance; the private constructor keeps the load state and progress fields shared
     * across callers.
     */
    public static final FfmpegProcessor INSTANCE = new FfmpegProcessor();

    private FfmpegProcessor() { }

    /**
     * STANDBY means the binary is not loaded, INPROGRESS means a load has started, and DONE means
     * it loaded and later loads can be skipped.
     */
    private enum ProcessState {
        STANDBY,
        INPROGRESS,
        DONE
    }

    /**
     * Reset to STANDBY on any load failure, so the next job tries loading again.
     */
    private ProcessState state = ProcessState.STANDBY;
    /**
     * Holds the latest progress line from runFfmpeg.
     */
    private String lastOutput = "";
    /**
     * Seconds of output processed so far, read from the "time=" field of ffmpeg progress lines; it
     * is not reset between jobs.
     */
    private int progressSeconds = 0;
    private int durationSeconds = 0;
    private Promise<File, Exception, Void> scalePromise;
    private Promise<File, Exception, Void> thumbnailPromise;
    /**
     * Set when ffmpeg reports the command started; estimateRemaining measures elapsed time from
     * here.
     */
    private long startTimeMillis = 0;

    // Reads the "Duration: HH:MM:SS" value from ffmpeg output as seconds
    private int parseDuration(String lastOutput) {
        // Newlines are removed, the text up to the last "Duration: " is cut, and everything from
        // the first '.' is dropped. For "...Duration: 00:01:23.45, start..." this leaves
        // "00:01:23", which gives 83. Text without three colon-separated fields gives 0.
        if (lastOutput.contains("Duration")) {
            String result = lastOutput.replaceAll("\\n", "");
            String duration = result.replaceFirst(".*Duration: ", "");
            String time = duration.replaceFirst("\\..*", "");

            String[] split = time.split(":");
            if (split.length != 3) return 0;

            int seconds = Integer.parseInt(split[2]);
            int minutes = Integer.parseInt(split[1]);
            int hours = Integer.parseInt(split[0]);

            return hours * 60 * 60 + minutes * 60 + seconds;
        }
        return 0;
    }

    /**
     * Copies the stream to a temp .mp4 and loads ffmpeg. It probes the clip with readInfo, then
     * writes one frame at the chosen second to thumbnailFile. The work runs on a new thread, so
     * the promise settles later.
     */
    private Promise<File, Exception, Void> runThumbnail(final Context context, final InputStream inputStream, final File thumbnailFile) {
        final Deferred<File, Exception, Void> result = new DeferredObject();

        final File inputFile = createTempVideoFile(context);
        // Clears the freshly created temp image so ffmpeg writes a new file at that path.
        deleteFile(thumbnailFile);

        final FFmpeg ffmpeg = FFmpeg.getInstance(context);
        new Thread() {
            @Override
            public void run() {

                try {
                    // A failed copy rejects at once and skips ffmpeg entirely.
                    copyStream(inputStream, inputFile);
                } catch (Exception e) {
                    result.reject(e);
                    return;
                }

                initFfmpeg(ffmpeg)
                        .then(new DonePipe<Void, String, Exception, Void>() {
                            @Override
                            public Promise<String, Exception, Void> pipeDone(Void aVoid) {
                                // The probe's output is used only to read the clip duration.
                                return readInfo(ffmpeg, inputFile);
                            }
                        })
                        .then(new DonePipe<String, File, Exception, Void>() {
                            @Override
                            public Promise<File, Exception, Void> pipeDone(String lastOutput) {
                                final int seconds = parseDuration(lastOutput);
                                // Seeks one second before the end but no later than 5 s: an 83 s
                                // clip uses 5, a 3 s clip uses 2, and 0 or unknown duration uses
                                // 0.
                                int waitSeconds = Math.max(Math.min(seconds - 1, 5), 0);
                                // The input stream is null because the video is already copied to
                                // inputFile; the final command is "-i in -ss N -r 1 -vframes 1
                                // out".
                                return runFfmpeg(ffmpeg, null, new String[]{
                                        "-ss", String.valueOf(waitSeconds),
                                        "-r", "1",
                                        "-vframes", "1"}, inputFile, thumbnailFile);
                            }
                        })
                        .done(new DoneCallback<File>() {
                            @Override
                            public void onDone(File file) {
                                result.resolve(file);
                            }
                        }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        result.reject(e);
                    }
                });
            }
        }.start();

        thumbnailPromise = result.promise();

        return thumbnailPromise;
    }

    /**
     * Starts one ffmpeg command on a new thread after loading the binary; the input and output are
     * new temp .mp4 files in the cache dir. It rejects at once when a command is already running.
     */
    private Promise<File, Exception, Void> processVideo(final Context context, final InputStream inputStream, final String[] args) {
        final FFmpeg ffmpeg = FFmpeg.getInstance(context);
        if (ffmpeg.isFFmpegCommandRunning()) {
            Deferred<File, Exception, Void> deferred = new DeferredObject<>();
            return deferred.reject(new Exception("Last progress is not done yet"));
        }

        final Deferred<File, Exception, Void> deferred = new DeferredObject<>();

        new Thread() {
            @Override
            public void run() {
                initFfmpeg(ffmpeg)
                        .then(new DonePipe<Void, File, Exception, Void>() {
                            @Override
                            public Promise<File, Exception, Void> pipeDone(Void result) {
                                // runFfmpeg does the copy because the stream is passed here; if
                                // either temp file could not be created, the resulting exception
                                // is caught there and rejects.
                                return runFfmpeg(ffmpeg, inputStream, args,
                                        createTempVideoFile(context),
                                        createTempVideoFile(context));
                            }
                        })
                        .done(new DoneCallback<File>() {
                            @Override
                            public void onDone(File result) {
                                deferred.resolve(result);
                            }
                        })
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                deferred.reject(result);
                            }
                        });

            }
        }.start();

        return deferred.promise();
    }

    /**
     * Synchronized so concurrent callers see a consistent state. Once a load has succeeded, later
     * calls return an already resolved promise without calling loadBinary.
     */
    private synchronized Promise<Void, Exception, Void> initFfmpeg(final FFmpeg ffmpeg) {
        if (state == ProcessState.DONE) {
            DeferredObject<Void, Exception, Void> deferred = new DeferredObject<>();
            return deferred.resolve(null);
        }
        state = ProcessState.INPROGRESS;
        final Deferred<Void, Exception, Void> deferred = new DeferredObject<>();
        try {
            ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure() {
                    // Back to STANDBY so the next job retries the load instead of waiting on a
                    // stuck INPROGRESS.
                    state = ProcessState.STANDBY;
                    deferred.reject(new Exception("Init failed"));
                }

                @Override
                public void onSuccess() {
                    state = ProcessState.DONE;
                    deferred.resolve(null);
                }
            });
        } catch (FFmpegNotSupportedException e) {
            state = ProcessState.STANDBY;
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Runs "ffmpeg -i file" with no output and collects all output. A bare -i run ends as a
     * failure in ffmpeg while still printing the stream info, so both success and failure resolve
     * with the text. Only an already running command rejects.
     */
    private Promise<String, Exception, Void> readInfo(final FFmpeg ffmpeg, File inputFile) {
        final StringBuilder builder = new StringBuilder();
        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();
        try {
            ffmpeg.execute(new String[]{"-i", inputFile.getAbsolutePath()}, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String s) {
                    builder.append(s);
                    deferred.resolve(builder.toString());
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onProgress(String s) {
                    builder.append(s);
                }

                @Override
                public void onFailure(String s) {
                    builder.append(s);
                    deferred.resolve(builder.toString());
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            deferred.reject(e);
        }
        return deferred.promise();
    }

    /**
     * The argument array is [-i, input path, args..., output path]. When inputStream is non-null,
     * it is copied into inputFile first. The input file is deleted when the command ends either
     * way; the output file is left for the caller.
     */
    private Promise<File, Exception, Void> runFfmpeg(final FFmpeg ffmpeg, final InputStream inputStream, String[] args, final File inputFile, final File outputFile) {
        final Deferred<File, Exception, Void> deferred = new DeferredObject<>();
        try {
            if (inputStream != null) {
                copyStream(inputStream, inputFile);
            }
            deleteFile(outputFile);
            // Three extra slots hold "-i", the input path and the output path. The two scale
            // arguments give a five-element array with the output path at index 4.
            String[] inputArgs = new String[args.length + 3];
            inputArgs[0] = "-i";
            inputArgs[1] = inputFile.getAbsolutePath();

            for (int i = 0; i < args.length; i++) {
                inputArgs[i + 2] = args[i];
            }

            inputArgs[inputArgs.length - 1] = outputFile.getAbsolutePath();

            ffmpeg.execute(inputArgs, new FFmpegExecuteResponseHandler() {
                @Override
                public void onStart() {
                    // Each command resets the start time used by estimateRemaining.
                    startTimeMillis = (new Date()).getTime();
                }

                @Override
                public void onSuccess(String s) {
                    deleteFile(inputFile);
                    deferred.resolve(outputFile);
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onProgress(String s) {
                    // The "Duration" line sets the total length. Lines with "time=" set progress:
                    // "...time=00:00:12.34 bitrate..." becomes "00:00:12", which gives 12 s. Lines
                    // with neither are only stored in lastOutput.
                    lastOutput = s;
                    if (s.contains("Duration")) {
                        durationSeconds = parseDuration(s);
                        return;
                    } else if (!s.contains("time")) {
                        return;
                    }

                    String duration = s.replaceFirst(".*time=", "");
                    String time = duration.replaceFirst("\\..*", "");

                    String[] split = time.split(":");
                    if (split.length != 3) return;

                    int seconds = Integer.parseInt(split[2]);
                    int minutes = Integer.parseInt(split[1]);
                    int hours = Integer.parseInt(split[0]);

                    progressSeconds = hours * 60 * 60 + minutes * 60 + seconds;
                }

                @Override
                public void onFailure(String s) {
                    deleteFile(inputFile);
                    // ffmpeg's failure output becomes the exception message.
                    deferred.reject(new Exception(s));
                }
            });


        } catch (Exception e) {
            deferred.reject(e);
        }

        return deferred.promise();
    }

    /**
     * Copies in chunks of at most 1 MiB, each as long as its read gave, up to the end of the
     * stream (available() is no measure of what is left), and closes both streams.
     */
    private void copyStream(InputStream inputStream, File inputFile) throws IOException {
        // FileOutputStream truncates the target, so any earlier content of the temp file is
        // replaced.
        FileOutputStream outputStream = new FileOutputStream(inputFile);

        int maxBufferSize = 1024 * 1024;
        int bufferSize = maxBufferSize;
        byte[] buffer = new byte[bufferSize];

        int bytesRead = inputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            outputStream.write(buffer, 0, bytesRead);

            bytesRead = inputStream.read(buffer, 0, bufferSize);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Returns false both when the file is absent and when deletion fails.
     */
    private boolean deleteFile(File inputFile) {
        if (inputFile.exists()) {
            return inputFile.delete();
        }
        return false;
    }

    /**
     * Returns null if the cache file cannot be created; callers then fail when they use the path.
     */
    private File createTempVideoFile(Context context) {
        File outputDir = context.getCacheDir();
        File outputFile = null;
        try {
            outputFile = File.createTempFile(UUID.randomUUID().toString(), ".mp4", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    /**
     * Same as createTempVideoFile but with a .jpg suffix, so ffmpeg writes a JPEG image.
     */
    private File createTempImageFile(Context context) {
        File outputDir = context.getCacheDir();
        File outputFile = null;
        try {
            outputFile = File.createTempFile(UUID.randomUUID().toString(), ".jpg", outputDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    /**
     * Total seconds from the last "Duration" progress line; stays 0 until one arrives.
     */
    public int getDuration() {
        return durationSeconds;
    }

    public boolean isBusy(Context context) {
        return FFmpeg.getInstance(context).isFFmpegCommandRunning();
    }

    /**
     * Integer percent, for example 12 s done of 83 s gives 1200 / 83 = 14. Returns 0 while either
     * figure is still 0.
     */
    public int getPercent() {

        if (progressSeconds == 0 || durationSeconds == 0) return 0;

        return progressSeconds * 100 / durationSeconds;
    }

    /**
     * Extrapolates from elapsed time: 20 s elapsed at 25 % gives 20 * 100 / 25 = 80 s in total, so
     * 60 s remain. Returns 0 in the first second or before any progress.
     */
    public int estimateRemaining() {
        Long passedTime = (new Date()).getTime() - startTimeMillis;
        int percent = getPercent();
        if (passedTime < 1000 || percent == 0) return 0;

        int passedSeconds = (int)(passedTime / 1000);
        int estimatedTimeFinish = passedSeconds * 100 / percent;
        return estimatedTimeFinish - passedSeconds;

    }

    /**
     * The promise rejects at once while another command runs; otherwise the file it resolves with
     * is a new temp .mp4 that the caller owns.
     */
    public Promise<File, Exception, Void> scaleVideo(Context context, InputStream stream) {
        if (FFmpeg.getInstance(context).isFFmpegCommandRunning()) {
            Deferred<File, Exception, Void> deferred = new DeferredObject<>();
            return deferred.reject(new Exception("Last progress is not done yet"));
        }
        scalePromise = processVideo(context, stream, new String[]{
                "-vf", "scale=480:trunc(ow/a/2)*2" // 480px wide, height keeps the aspect ratio and stays even
        });

        return scalePromise;
    }

    /**
     * Resolves with a temp .jpg holding one frame from at most 5 s into the clip.
     */
    public Promise<File, Exception, Void> extractThumbnail(final Context context, final InputStream stream) {
        if (FFmpeg.getInstance(context).isFFmpegCommandRunning()) {
            Deferred<File, Exception, Void> deferred = new DeferredObject<>();
            return deferred.reject(new Exception("Last progress is not done yet"));
        }
        return runThumbnail(context, stream, createTempImageFile(context));
    }

    /**
     * Kills whatever ffmpeg command is running; the pending promise then settles through
     * runFfmpeg's failure path, if the wrapper reports it.
     */
    public void cancel(Context context) {
        FFmpeg.getInstance(context).killRunningProcesses();
    }
}
