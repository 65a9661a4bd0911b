// A stand-in for android-youtubeExtractor (at.huber.youtubeExtractor), which no registry serves: one
// stream of a video.
package at.huber.youtubeExtractor;

public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
