/*
 * When Firebase reports a refreshed registration token, it hands the token to the shared push
 * handler and asks that handler to register it. Any exception is caught and printed, so the
 * callback still returns normally.
 */
package hamburg.appbase.datingmessenger.helper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;

public class FBInstanceIdService extends FirebaseInstanceIdService
{
	private static void log(Object... args)
	{
		AppConfig.logEvent(FBInstanceIdService.class.getSimpleName(), args);
	}

	@Override
	public void onTokenRefresh()
	{
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		log("onTokenRefresh", refreshedToken);
		try
		{
			Store.instance.pushHandler.setToken(refreshedToken);
			Store.instance.pushHandler.registerToken();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
