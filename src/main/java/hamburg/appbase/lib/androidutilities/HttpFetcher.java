package hamburg.appbase.lib.androidutilities;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

// loads the content of a URL via HTTP GET, optionally with basic auth
public class HttpFetcher {

    public static String fetch(URL url) {
        return fetchWithAuth(url, null, null);
    }

    // NOTE: this HAS TO BE CALLED WITHIN A BACKGROUNDTASK!
    // returns the content of the accessed page (line breaks removed), or null on failure
    public static String fetchWithAuth(URL url, String username, String password) {
        String output = "";
        try {
            // execute data query (automatic GET)
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Asking for gzip means the body must be unzipped when the server honours it, as
            // checked below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);

            // add auth data, if required
            if(username != null && password != null) {
                // Only sent when both username and password are non-null; NO_WRAP keeps the header
                // value free of line breaks.
                urlConnection.setRequestProperty(
                        "Authorization",
                        "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            }

            urlConnection.connect();

            BufferedReader br;

            // Any other encoding is read as plain text.
            if ("gzip".equals(urlConnection.getContentEncoding()))
                br = new BufferedReader(
                        new InputStreamReader(
                                new GZIPInputStream(urlConnection.getInputStream())));
            else
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator.
                sb.append(line);
            }

            output = sb.toString();
        }  catch (IOException e) {
            e.printStackTrace();
            // HTTP error statuses make getInputStream throw, so they also lead to null; an empty
            // body returns "".
            return null;
        }
        return output;
    }

}
