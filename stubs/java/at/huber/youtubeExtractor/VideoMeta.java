// A stand-in for android-youtubeExtractor (at.huber.youtubeExtractor), which no registry serves: the
// metadata of the extracted video, of which the app reads nothing.
package at.huber.youtubeExtractor;

public class VideoMeta {
}
