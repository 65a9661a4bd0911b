// A stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg), see FFmpeg: the callbacks of
// FFmpeg.loadBinary, all called on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
