// A stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg), see FFmpeg: the callbacks of
// FFmpeg.execute, all called on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onStart();

    /** One line of ffmpeg's output. */
    void onProgress(String message);

    /** The whole output of a command that exited with 0. */
    void onSuccess(String message);

    /** The whole output of a command that failed. */
    void onFailure(String message);

    void onFinish();
}
