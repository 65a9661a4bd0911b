// A stand-in for android-youtubeExtractor (at.huber.youtubeExtractor), which no registry serves: it
// resolves a YouTube link (watch?v=<id>) to the audio stream that the app's server (AppConfig.SERVER)
// serves for that video at /yt/stream/<id>, under itag 17, the key the app's player reads.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import hamburg.appbase.datingmessenger.model.AppConfig;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    private VideoMeta videoMeta;

    public YouTubeExtractor(Context context) {
    }

    /** Called on the main thread; ytFiles is null when the video has no stream. */
    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        String videoId = Uri.parse(links[0]).getQueryParameter("v");
        if (videoId == null) return null;
        String url = AppConfig.SERVER + "/yt/stream/" + Uri.encode(videoId);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        videoMeta = new VideoMeta();
        SparseArray<YtFile> files = new SparseArray<>();
        files.put(17, new YtFile(url));
        return files;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, videoMeta);
    }
}
