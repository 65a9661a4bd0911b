// A stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg): the served library's ffmpeg
// binaries are Android executables that cannot run on this JVM, so this one runs the same ffmpeg
// arguments through Debian's /usr/bin/ffmpeg on a background thread and delivers the callbacks on
// the main looper. Only the members the app calls.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Process process = null;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * There is nothing to unpack: the binary is the system's. Throws when it is missing.
     */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!new File(BINARY).canExecute()) {
            throw new FFmpegNotSupportedException("no executable ffmpeg at " + BINARY);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                handler.onSuccess();
                handler.onFinish();
            }
        });
    }

    /**
     * Runs "ffmpeg cmd...". Every output line (stdout and stderr, progress lines included) goes to
     * onProgress; then onSuccess (exit code 0) or onFailure gets the whole output, then onFinish.
     */
    public synchronized void execute(String[] cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (process != null) {
            throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is already running");
        }
        List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        final Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
            // ffmpeg gets no input, so it never waits for a key or an answer.
            started.getOutputStream().close();
        } catch (IOException e) {
            deliverResult(handler, false, String.valueOf(e.getMessage()));
            return;
        }
        process = started;
        new Thread() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int exitCode = -1;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progressLine = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progressLine);
                            }
                        });
                    }
                    exitCode = started.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                }
                // Cleared before the result is delivered, so the callback may start the next command.
                synchronized (FFmpeg.this) {
                    process = null;
                }
                deliverResult(handler, exitCode == 0, output.toString());
            }
        }.start();
    }

    private void deliverResult(final FFmpegExecuteResponseHandler handler, final boolean success, final String output) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    handler.onSuccess(output);
                } else {
                    handler.onFailure(output);
                }
                handler.onFinish();
            }
        });
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return process != null;
    }

    /**
     * The killed command ends through onFailure and onFinish.
     */
    public synchronized void killRunningProcesses() {
        if (process != null) {
            process.destroy();
        }
    }
}
