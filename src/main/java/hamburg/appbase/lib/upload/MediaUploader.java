/*
 * Uploads an image, PDF, audio or video to the server's "/media" endpoint as one
 * multipart/form-data POST and reports the server's ticket id through a jdeferred promise. Each
 * public upload method builds an UploadTask, executes it and returns its promise. On the
 * background thread the task opens the Uri or file and, when a maxWidth is set, rescales the
 * picture to JPEG. It then streams the bytes into the request body, sending session, type,
 * duration and filename as a JSON "customdata" header. The task parses the JSON reply and resolves
 * or rejects the promise through a Handler on the thread that built the task.
 */
package hamburg.appbase.lib.upload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the server base URL; every upload gets its own task, so uploads share no state.
 */
public class MediaUploader {

    private final String baseUrl;

    public MediaUploader(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static String getFileName(Uri uri, Context context) {
        String fileName = null;
        String uriString = uri.toString();
        File myFile = new File(uriString);
        if (uriString.startsWith("content://")) {
            Cursor cursor = null;
            try {
                // The cursor is closed in the finally block even if the query or column lookup
                // throws.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uriString.startsWith("file://")) {
            fileName = myFile.getName();
        }
        return fileName;
    }

    /**
     * Must be called on a thread with a Looper, because the task's Handler binds to the
     * constructing thread and the promise callbacks run there. Pass -1 as maxWidth to upload the
     * image bytes unchanged.
     */
    public Promise<String, Exception, Void> uploadImage(Context context, Uri uri, String sessionId, int maxWidth, String filename) {
        UploadTask uploadTask = new UploadTask(context, baseUrl, uri, sessionId, maxWidth, "image", filename);
        uploadTask.execute();
        return uploadTask.promise;
    }

    /**
     * maxWidth stays -1 here, so the PDF bytes are streamed as read, without image scaling.
     */
    public Promise<String, Exception, Void> uploadPdf(Context context, Uri uri, String sessionId, String filename) {
        UploadTask uploadTask = new UploadTask(context, baseUrl, uri, sessionId, "pdf", filename);
        uploadTask.execute();
        return uploadTask.promise;
    }

    public Promise<String, Exception, Void> uploadImageFile(Context context, File file, String sessionId, int maxWidth, String filename) {
        UploadTask uploadTask = new UploadTask(context, baseUrl, file, sessionId, maxWidth, "image", filename);
        uploadTask.execute();
        return uploadTask.promise;
    }

    /**
     * The duration goes into the "customdata" header; the image and PDF uploads send 0.
     */
    public Promise<String, Exception, Void> uploadAudio(Context context, File file, String sessionId, String filename, int duration) {
        UploadTask uploadTask = new UploadTask(context, baseUrl, file, sessionId, "audio", filename, duration);
        uploadTask.execute();
        return uploadTask.promise;
    }

    public Promise<String, Exception, Void> uploadVideo(Context context, File file, String sessionId, String filename, int duration) {
        UploadTask uploadTask = new UploadTask(context, baseUrl, file, sessionId, "video", filename, duration);
        uploadTask.execute();
        return uploadTask.promise;
    }

    /**
     * One-shot task: promise is the read-only view of deferred, and an AsyncTask instance can be
     * executed only once.
     */
    private static class UploadTask extends AsyncTask<Void, Void, String> {

        /**
         * Settled exactly once by upload(), always through handler.post, never directly from the
         * background thread.
         */
        Deferred<String, Exception, Void> deferred = new DeferredObject<>();
        public Promise<String, Exception, Void> promise;

        /**
         * Defaults apply only to fields a constructor leaves unset; every constructor sets
         * sessionId, mediaType and fileName.
         */
        private String sessionId = "-1";
        private String mediaType = "";

        private String baseUrlOfTask;
        private Uri uri = null;
        private String fileName = "mediaupload";
        private File file = null;
        /**
         * Created during construction, so it posts to the caller's Looper thread, not the
         * AsyncTask worker.
         */
        private Handler handler = new Handler();
        /**
         * -1 means no scaling; any other value sends the stream through scaleImage and re-encodes
         * it as JPEG.
         */
        private int maxWidth = -1;
        private Context context;
        private int duration = 0;

        public UploadTask(Context context, String baseUrl, Uri uri, String sessionId, int maxWidth, String mediaType, String filename) {
            this.sessionId = sessionId;
            this.uri = uri;
            this.baseUrlOfTask = baseUrl;
            this.maxWidth = maxWidth;
            this.context = context;
            this.mediaType = mediaType;
            this.fileName = filename;
            this.promise = deferred.promise();
        }

        public UploadTask(Context context, String baseUrl, Uri uri, String sessionId, String mediaType, String filename) {
            this.sessionId = sessionId;
            this.uri = uri;
            this.baseUrlOfTask = baseUrl;
            this.context = context;
            this.mediaType = mediaType;
            this.fileName = filename;
            this.promise = deferred.promise();
        }

        public UploadTask(Context context, String baseUrl, File file, String sessionId, int maxWidth, String mediaType, String filename) {
            this.sessionId = sessionId;
            this.file = file;
            this.baseUrlOfTask = baseUrl;
            this.maxWidth = maxWidth;
            this.context = context;
            this.mediaType = mediaType;
            this.fileName = filename;
            this.promise = deferred.promise();
        }

        public UploadTask(Context context, String baseUrl, File file, String sessionId, String mediaType, String filename, int duration) {
            this.sessionId = sessionId;
            this.file = file;
            this.baseUrlOfTask = baseUrl;
            this.context = context;
            this.duration = duration;
            this.mediaType = mediaType;
            this.fileName = filename;
            this.promise = deferred.promise();
        }

        /**
         * Returns null instead of throwing when the resolver cannot open the Uri; postMultipart
         * then uploads nothing and upload() rejects with "no media to upload".
         */
        private InputStream openUri(Uri uri) {
            try {
                return context.getContentResolver().openInputStream(uri);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Keeps the aspect ratio and only shrinks. With a 4000x3000 bitmap and maxWidth 1000,
         * width is 1000, ratio is 4.0 and the height is 750. A 600-wide image gives ratio 1 and
         * keeps its size but is still re-encoded. Returns null if decoding or scaling fails.
         */
        private InputStream scaleImage(InputStream stream) {
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                int width = Math.min(bitmap.getWidth(), maxWidth);
                float ratio = (float)bitmap.getWidth() / (float)width;
                Bitmap bmp = Bitmap.createScaledBitmap(bitmap, width, (int)((float)bitmap.getHeight() / ratio), false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole JPEG is held in memory and handed back as a byte stream, so the upload
                // sends the compressed size, not the original.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                return new ByteArrayInputStream(baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The parameter list is always empty here, so the body holds only the media part.
         */
        private String postMedia(InputStream inputStream, String type, String filename) throws IOException, JSONException {
            return postMultipart(baseUrlOfTask + "/media", new ArrayList<FormPart>(), inputStream, type, filename);
        }

        /**
         * Writes the headers, then each form part, then the media bytes, then reads the whole
         * response as one string. Returns null without reading a response when there is no stream
         * to send.
         */
        private String postMultipart(String url, List<FormPart> parameters, InputStream stream, String type, String filename) throws IOException, JSONException {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            String boundary = "*****";

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Metadata travels in a request header, not in the multipart body.
            JSONObject customData = new JSONObject();
            customData.put("sessionId", this.sessionId);
            customData.put("type", type);
            customData.put("duration", this.duration);
            customData.put("filename", filename);

            connection.setRequestProperty("customdata", customData.toString());
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Opening the output stream commits the request headers, so every setRequestProperty
            // call must come before it.
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());

            for (FormPart parameter : parameters) {
                request.writeBytes("\r\n--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + URLEncoder.encode(parameter.getName(), "UTF-8") + "\"\r\n\r\n");
                request.writeBytes(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }

            // The media part's filename is written as given, with no encoding, unlike the form
            // part values above.
            request.writeBytes("\r\n--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"media\"; filename=\"" + filename + "\"\r\n\r\n");

            InputStream fileStream;
            // Scaling is chosen only by maxWidth, not by type, so a non-image with a maxWidth set
            // would fail to decode and be dropped.
            if (this.maxWidth != -1) {
                fileStream = scaleImage(stream);
            } else {
                fileStream = stream;
            }
            // When scaling failed or the Uri could not be opened, the body is left without a
            // closing boundary and null is returned.
            if (fileStream != null) {
                // Chunks are at most 1 MiB; available() is no measure of what is left, so the loop
                // stops only at the end of the stream, and each chunk is as long as the read gave.
                int maxBufferSize = 1024 * 1024;
                int bufferSize = maxBufferSize;
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fileStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    request.write(buffer, 0, bytesRead);

                    bytesRead = fileStream.read(buffer, 0, bufferSize);
                }

                // The trailing "--" marks the final boundary; the server needs it to find the end
                // of the media part.
                request.writeBytes("\r\n--" + boundary + "--\r\n");

                request.flush();
                // The request body must be closed before getInputStream(), which sends the request
                // and waits for the response.
                request.close();

                fileStream.close();
                // When no scaling took place, fileStream and stream are the same object, so it is
                // closed twice.
                stream.close();

                // Lines are joined without separators; this still parses as JSON because newlines
                // between tokens are only whitespace.
                StringBuilder out = new StringBuilder();
                InputStream responseStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                reader.close();
                return out.toString();
            }
            return null;
        }

        /**
         * Runs on the worker thread and never throws: every failure, including a JSON reply
         * without an "error" or "ticketId" key, is caught and posted as a rejection. The return
         * value is always "".
         */
        protected String upload(Void... params) {
            try {
                InputStream inputStream = null;

                if (this.file == null && this.uri == null) {
                    throw new Exception("Neither uri nor file selected");
                }

                // A Uri wins over a file when both are set, though each constructor sets only one.
                if (this.uri != null) {
                    inputStream = openUri(this.uri);
                } else {
                    inputStream = new FileInputStream(this.file);
                }

                String response = postMedia(inputStream, this.mediaType, this.fileName);
                if (response != null) {
                    JSONObject json = new JSONObject(response);
                    // getBoolean throws when the key is missing, so a reply without "error" is
                    // treated as a failure.
                    if (json.getBoolean("error")) {
                        throw new Exception("error");
                    }
                    final String ticketId = json.getString("ticketId");
                    // Resolving on the Handler thread makes done callbacks run on the thread that
                    // started the upload.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deferred.resolve(ticketId);
                        }
                    });
                } else {
                    throw new Exception("no media to upload");
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // The exception is final so the posted Runnable can pass it to reject on the
                // Handler thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deferred.reject(e);
                    }
                });

            }

            return "";
        }

        /**
         * Called with the "" from upload() on the UI thread after doInBackground; it does nothing,
         * and the promise carries the real result.
         */
        protected void onUploaded(String result) {

        }

        @Override
        protected String doInBackground(Void... params) {
            return this.upload(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onUploaded(result);
        }
    }

    /**
     * A name/value pair written as its own form-data part, with both parts URL-encoded in UTF-8.
     */
    public static class FormPart {

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
