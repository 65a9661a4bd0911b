/*
 * Downloads a URL into a MainActivity cache file on a background thread and reports the outcome
 * through a jdeferred promise. The storage write permission is checked first; without it, an
 * already rejected promise comes back and no thread starts. Otherwise the thread asks for gzip,
 * unpacks the body when the server used it, overwrites any old file and resolves with the file, or
 * rejects with the thrown exception.
 */
package hamburg.appbase.datingmessenger.helper;

import android.Manifest;
import android.app.Activity;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class FileDownloader
{
	public static Promise<File, Exception, Void> downloadFile(
			final String url, String fileName, final Activity activity)
	{
		final Deferred<File, Exception, Void> deferred = new DeferredObject<>();
		// The activity must be a MainActivity. Any other Activity throws ClassCastException here,
		// before any promise is returned.
		final File file = ((MainActivity) activity).cacheFile(fileName);

		boolean granted = DatingMessengerApplication.checkPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				activity.getString(R.string.storage_explanation), 32, false);

		if (!granted)
		{
			Deferred<File, Exception, Void> deferredCache = new DeferredObject<>();
			deferredCache.reject(new Exception("Storage write permission denied"));
			return deferredCache;
		}

		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Accept-Encoding", "gzip");
					conn.setDoOutput(false);
					conn.connect();

					if (file.exists()) file.delete();

					FileOutputStream fos = new FileOutputStream(file);
					InputStream is = "gzip".equals(conn.getContentEncoding())
							? new GZIPInputStream(conn.getInputStream())
							: conn.getInputStream();

					byte[] buffer = new byte[1024];
					int bufferLength;

					while ((bufferLength = is.read(buffer)) > 0)
					{
						fos.write(buffer, 0, bufferLength);
					}

					fos.close();

					// Resolving here runs the done callbacks on this background thread, not on the
					// UI thread.
					deferred.resolve(file);
				}
				catch (Exception e)
				{
					deferred.reject(e);
				}
			}
		}.start();

		return deferred.promise();
	}
}
