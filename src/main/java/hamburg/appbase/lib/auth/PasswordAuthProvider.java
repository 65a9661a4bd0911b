/*
 * Logs in with an identifier and password through a two-step challenge against the sync store, and
 * registers new accounts. The password is hashed twice with SHA-256. Step one returns an account
 * salt and a session salt; the hash is stretched with PBKDF2 under the account salt, and only a
 * SHA-256 of session salt plus that key is sent in step two. After a successful login the
 * stretched key is stored, so later logins skip the password and the PBKDF2 step. setStore must be
 * called before any login or registration; without storage nothing is saved and login rejects.
 */
package hamburg.appbase.lib.auth;

import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.RequestOptions;
import hamburg.appbase.lib.sync.SyncStore;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordAuthProvider implements AuthProvider {

    /**
     * Turns digest bytes into the strings that are sent and stored, so registration and login must
     * use the same encoder for their hashes to match.
     */
    public interface ByteEncoder {
        public String encode(byte[] bytes);
    }

    private KeyValueStore storage;
    private final ByteEncoder encoder;
    private SyncStore store = null;
    private String registerEndpoint = "register";
    private boolean validating = false;

    /**
     * validatingRegistration must not be null, since it is unboxed into the boolean field.
     */
    public PasswordAuthProvider(ByteEncoder enc, Boolean validatingRegistration) {
        encoder = enc;
        validating = validatingRegistration;
        registerEndpoint = validatingRegistration ? "registerWithValidation" : "register";
    }

    /**
     * Hashes the UTF-8 bytes, hashes that digest again, and encodes the second digest.
     */
    private String doubleSha256(String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte [] digest = md.digest(md.digest(message.getBytes("UTF-8")));
        return encoder.encode(digest);
    }

    private String pbkdf2(String message, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        char[] password = message.toCharArray();
        byte[] bytes = salt.getBytes("UTF-8");
        // 1000 iterations producing a 512-bit key, so the result is the encoding of 64 bytes.
        PBEKeySpec keySpec = new PBEKeySpec(password, bytes, 1000, 512);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey secret = skf.generateSecret(keySpec);
        return secret != null ? encoder.encode(secret.getEncoded()) : null;
    }

    /**
     * precomputedHash, when set, is a stored stretched key and replaces deriving one from
     * simpleHash; otherwise simpleHash must be present. Both steps run without session auth.
     * Resolves with the customData of the step-two response; rejects if either response is not a
     * JSONObject, a salt or customData key is missing, or a hashing step throws.
     */
    private Promise<Object, Exception, Object>
    performLogin(final String identifier, final String simpleHash, final JSONObject customData, final String precomputedHash) {

        try {
            final JSONObject credentials = new JSONObject();
            credentials.put("authIdentifier", identifier);
            // Step one sends only the identifier; its response must carry authSalt and
            // sessionSalt.
            return store.queryWith(new ListPath("loginStep1"), credentials, RequestOptions.create().setAuth(false))
                .then(new DonePipe<Object, Object, Exception, Object>() {
                    @Override
                    public Promise<Object, Exception, Object> pipeDone(Object result) {
                        try {
                            if (!(result instanceof JSONObject)) {
                                throw new Exception("no valid JSON");
                            }
                            JSONObject loginData = (JSONObject) result;
                            //if we have a precomputedHash, use that
                            //else calculate using provided secret
                            String derivedKey = precomputedHash == null
                                    ? deriveKey(simpleHash, loginData.getString("authSalt"))
                                    : precomputedHash;
                            JSONObject hashedLogin = new JSONObject();
                            // The stretched key itself is never sent; step two gets a hash that
                            // also depends on this session's salt.
                            hashedLogin.put("authHashedPassword",
                                    hashWithSalt(loginData.getString("sessionSalt"), derivedKey));
                            hashedLogin.put("authIdentifier", identifier);
                            hashedLogin.put("customData", customData == null ? new JSONObject() : customData);
                            return store.queryWith(new ListPath("loginStep2"), hashedLogin,
                                    RequestOptions.create().setAuth(false))
                                .then(new DonePipe<Object, Object, Exception, Object>() {
                                    @Override
                                    public Promise<Object, Exception, Object> pipeDone(Object loginResult) {
                                        try {
                                            if (!(loginResult instanceof JSONObject)) {
                                                throw new Exception("no valid json");
                                            }
                                            JSONObject res = (JSONObject) loginResult;
                                            // Credentials are saved and the session flagged
                                            // authenticated only after step two returned JSON.
                                            saveCredentials(identifier, simpleHash, derivedKey);
                                            store.setSessionAuthenticated(true);
                                            return new DeferredObject<Object, Exception, Object>()
                                                    .resolve(res.get("customData"));
                                        } catch (Exception e) {
                                            return new DeferredObject<Object, Exception, Object>().reject(e);
                                        }
                                    }
                                });
                        } catch (Exception e) {
                            return new DeferredObject<Object, Exception, Object>().reject(e);
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
            return new DeferredObject<Object, Exception, Object>().reject(e);
        }
    }

    /**
     * With storage set, records the identifier and keeps either the stretched key or, only when
     * none is given, the simple hash. register passes a null key, so right after registration only
     * the simple hash is stored, and the first successful login replaces it with the key.
     */
    private void saveCredentials(String identifier, String simpleHash, String login) {
        if (this.storage != null) {
            this.storage.put("authIdentifier", identifier);
            if (login != null) {
                this.storage.put("login", login);
                // The salted key is all a later login needs, so the unsalted hash is not kept.
                this.storage.remove("simpleHashedPW");
            } else if (simpleHash != null)
                this.storage.put("simpleHashedPW", simpleHash);
        }
    }

    /**
     * Concatenates salt before key as strings, e.g. salt "s1" and key "k" hash the UTF-8 bytes of
     * "s1k".
     */
    private String hashWithSalt(String salt, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String salted = salt + key;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte [] digest = md.digest(salted.getBytes("UTF-8"));
        return encoder.encode(digest);
    }

    private String deriveKey(String simpleHash, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        return pbkdf2(simpleHash, salt);
    }

    public Promise<Object, Exception, Object> loginWithCredentials(String username, String password, final JSONObject customData) {
        try {
            // Only the double SHA-256 of the password is passed on; the plain password goes no
            // further.
            return performLogin(username, doubleSha256(password), customData, null);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return new DeferredObject<Object, Exception, Object>().reject(e);
        }
    }

    @Override
    public Promise<Object, Exception, Object> login(final JSONObject customData) {
        if (this.storage != null) {
            String identifier = this.storage.get("authIdentifier");
            final String hashedPW = this.storage.get("login");
            String simpleHashedPW = this.storage.get("simpleHashedPW");
            if (identifier != null && (hashedPW != null || simpleHashedPW != null)) {
                return performLogin(identifier, simpleHashedPW, customData, hashedPW);
            } else {
                return new DeferredObject<Object, Exception, Object>().reject(new Exception("ne login data found"));
            }
        } else {
            return new DeferredObject<Object, Exception, Object>().reject(new Exception("no sharedPreferences set"));
        }
    }

    @Override
    public void logout() {
        if (this.storage != null) {
            // Clears all three keys, which makes isLoggedIn report false.
            this.storage.remove("login")
                .remove("simpleHashedPW")
                .remove("authIdentifier");
        }
    }

    @Override
    public void setStore(SyncStore store) {
        this.store = store;
    }

    @Override
    public void setStorage(KeyValueStore storage) {
        this.storage = storage;
    }

    /**
     * Sends the double SHA-256 of the password as passwordCrypt; no PBKDF2 step happens here.
     */
    public Promise<Object, Exception, Object> register(final String identifier, final String password, final JSONObject customData) {
        try {
            JSONObject credentials = new JSONObject();
            credentials.put("authIdentifier", identifier);
            credentials.put("passwordCrypt", doubleSha256(password));
            credentials.put("customData", customData == null ? new JSONObject() : customData);
            return store.queryWith(new ListPath(this.registerEndpoint), credentials, RequestOptions.create().setAuth(false))
                .then(new DonePipe<Object, Object, Exception, Object>() {
                    @Override
                    public Promise<Object, Exception, Object> pipeDone(Object result) {
                        if (result instanceof JSONObject) {
                            JSONObject response = (JSONObject) result;
                            try {
                                // With validating registration nothing is stored, so isLoggedIn
                                // stays false and AuthManager will not try this provider until a
                                // login with credentials.
                                if (!validating) {
                                    saveCredentials(identifier, doubleSha256(password), null);
                                }
                                return new DeferredObject<Object, Exception, Object>().resolve(response.get("customData"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Also reached when saving or reading customData throws, so those failures
                        // reject with the same message after being printed.
                        return new DeferredObject<Object, Exception, Object>().reject(new Exception("no valid json"));
                    }
                });
        } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return new DeferredObject<Object, Exception, Object>().reject(e);
        }
    }

    @Override
    public boolean isLoggedIn() {

        if (this.storage != null) {
            String identifier = this.storage.get("authIdentifier");
            final String hashedPW = this.storage.get("login");
            String simpleHashedPW = this.storage.get("simpleHashedPW");
            return (identifier != null && (hashedPW != null || simpleHashedPW != null));
        } else {
            return false;
        }
    }

    @Override
    public String getProviderName() {return "default";}
}
