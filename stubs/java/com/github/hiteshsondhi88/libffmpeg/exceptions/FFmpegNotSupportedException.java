// A stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg), see FFmpeg: thrown by
// FFmpeg.loadBinary when this system has no ffmpeg to run.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
