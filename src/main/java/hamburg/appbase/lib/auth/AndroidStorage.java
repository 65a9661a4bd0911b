/*
 * Backs the auth key-value store with SharedPreferences, Base64-encodes hash bytes without line
 * breaks, and runs dispatched callbacks on the main thread by posting them to its Looper.
 */
package hamburg.appbase.lib.auth;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import hamburg.appbase.lib.sync.SyncStore;

public class AndroidStorage
    implements SyncStore.Dispatcher, KeyValueStore, PasswordAuthProvider.ByteEncoder
{
    private final SharedPreferences prefs;
    public AndroidStorage(SharedPreferences prefs){
        this.prefs = prefs;
    }

    @Override
    public String get(String key){
        return prefs.getString(key, null);
    }

    @Override
    public void put(String key, String val){
        // commit() writes synchronously, so the value is persisted before put returns.
        prefs.edit().putString(key, val).commit();
    }

    @Override
    public KeyValueStore remove(String key){
        prefs.edit().remove(key).commit();
        return this;
    }

    @Override
    public String encode(byte[] bytes){
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public void dispatch(Runnable r){
        new Handler(Looper.getMainLooper()).post(r);
    }
}
