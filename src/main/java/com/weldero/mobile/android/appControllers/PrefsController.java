/*
 * Stores app settings in one private SharedPreferences file named ClientPreferences, reached
 * through a lazily created singleton that needs init before any read or write. Until init runs,
 * setters do nothing and getters fall back to their default, false or null. String settings whose
 * key contains "encrypted" go through AES-GCM. setPrefString encrypts through encryptString and
 * stores a random 16-character IV in front of the Base64 ciphertext, and getPrefString splits that
 * prefix off again in decryptString. Both directions derive the same 16-byte key from a SHA-1
 * digest of one constant, so values written here read back unchanged.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefsController {

    private static final String TAG = "PrefsController";


    /**
     * The field is volatile so the double-checked locking in getInstance never hands a thread a
     * partly built instance.
     */
    private static volatile PrefsController mInstance;
    /**
     * Stays null until init runs, and every public accessor checks it before use.
     */
    private SharedPreferences mPreferences = null;

    // Constants for encryption/decryption
    private static final String GCM_NOPADDING = "AES/GCM/NoPadding";
    private static final String AES = "AES";
    private static final String UTF_8 = "UTF-8";
    private final String MD_SHA1 = "SHA-1";
    /**
     * This is how many bytes are kept from the 20-byte SHA-1 digest, giving an AES-128 key. It is
     * also the IV length that getRandomSalt produces.
     */
    private final int KEY_LENGTH = 16;
    /**
     * Rebuilt from the same derived key on every encrypt and decrypt call, so it carries nothing
     * from one call to the next.
     */
    private SecretKeySpec secretKeySpec;
    private static final String kSecureString = "SECURE_STRING_PLACEHOLDER";

    private PrefsController() {
    }

    /**
     * AES Decryption
     * <p>
     *
     * @return Decrypted String message
     */
    private String decryptString(String encryptedString, String prefsKey) {
        // Stays null if any step below throws, for example on a string shorter than 16 characters,
        // bad Base64, or a GCM tag that fails to verify because the data was altered. Callers then
        // get null, not the default.
        String returnValue = null;

        // Decrypt
        try {
            byte[] seedValue = kSecureString.getBytes(UTF_8);
            // Same derivation as in encryptString: SHA-1 gives 20 bytes, which are cut to 16
            // below, so both directions use identical key bytes.
            byte[] encodedKey = MessageDigest.getInstance(MD_SHA1).digest(seedValue);
            encodedKey = Arrays.copyOf(encodedKey, KEY_LENGTH);
            Cipher cipher = Cipher.getInstance(GCM_NOPADDING);
            // The first 16 characters are the IV that encryptString put in front. They are ASCII
            // hex, so their UTF-8 bytes equal the original salt bytes.
            byte[] ivBytes = encryptedString.substring(0, 16).getBytes(UTF_8);
            // 128 is the GCM authentication tag length in bits, and doFinal throws when the tag
            // does not match.
            GCMParameterSpec ivParamSpec = new GCMParameterSpec(128, ivBytes);
            secretKeySpec = new SecretKeySpec(encodedKey, AES);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);
            // Everything after the 16-character prefix is the Base64 text of the ciphertext with
            // its tag appended.
            byte[] encryptedData = Base64.decode(encryptedString.substring(16), Base64.DEFAULT);
            byte[] decryptedData = cipher.doFinal(encryptedData);
            returnValue = new String(decryptedData, UTF_8);
        } catch (Exception ex) {
            DebugLog.d(TAG, "AESDecrypt pref", ex);
        }

        // Return decrypted string
        return returnValue;
    }

    /**
     * Reached only from getPrefString, after that method has checked mPreferences for null.
     */
    private String getAndDecryptString(String key, String defaultValue) {
        String decoded = defaultValue;
        String stored = mPreferences.getString(key, defaultValue);
        // A missing key, or a stored value equal to the default, comes back as is without
        // decrypting, because the default is not ciphertext.
        if (!defaultValue.equals(stored)) {
            decoded = decryptString(stored, key);
        }
        return decoded;
    }

    /**
     * The outer test skips the lock once the instance exists. The inner test stops two threads
     * that both saw null from building two instances.
     */
    public static PrefsController getInstance() {
        if (null == mInstance) {
            synchronized (PrefsController.class) {
                if (null == mInstance) {
                    mInstance = new PrefsController();
                }
            }
        }
        return mInstance;
    }

    /**
     * A UUID without hyphens is 32 hex characters, and the first 16 become a 16-byte IV.
     * Encrypting the same value twice therefore gives two different stored strings.
     */
    private byte[] getRandomSalt() {
        UUID uuid = UUID.randomUUID(); //Generate random UUID
        String uuidString = uuid.toString().replace("-", "");
        return uuidString.substring(0, KEY_LENGTH).getBytes();
    }

    private void setAndEncryptPrefString(String key, String value) {
        // When encryption fails, encrypted is null and nothing is written, so any earlier stored
        // value stays in place.
        String encrypted = encryptString(value);
        if (null != encrypted) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(key, encrypted);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }


    public static final String kPrefClientId = "ClientID";

    public static final String kPref2FactorCookie = "2factorCookie";

    public static final String kPrefApiVersion = "apiVersion";

    public static final String kPrefCache = "CACHE";

    // Username workspace is configured for
    public static final String kPrefUsername = "Username";

    // Previously used username
    public static final String kPrefPreviousUsername = "previousUsername";

    public static final String kPrefCanLoginOffline = "canLoginOffline";

    // Whether the password may be stored
    public static final String kPrefCanStorePassword = "canStorePassword";

    // Encrypted password
    public static final String kPrefPassword = "encryptedPass";

    // Encrypted offline pin
    public static final String kPrefOfflinePIN = "encryptedPIN";

    // Server address
    public static final String kPrefServerAddress = "ServerAddress";

    public static final String kPrefInstalledApps = "installedApps";

    public static final String kPrefHasRunList = "appsHasRunList";

    public static final String kPrefLastNotify = "LastNotify";

    public static final String kPrefGcmToken = "GcmToken";
    public static final String kPrefGCMSeqNoList = "GCMSeqNoList";

    // Not first login
    public static final String kPrefNotFirstLogin = "NotFirstLogin";

    // debug logging
    public static final String kPrefDebugLogging = "debugLogging";

    public static final String kPrefAlertOnOfflineChange = "alertOnOffline";

    // startPage
    public static final String kPrefStartScreen = "startScreen";
    public static final String kPrefStartScreenLibrary = "library";
    public static final String kPrefStartScreenActivity = "activity";

    public static final String kPrefPasswordExpiry = "passwordExpiry";

    public static final String kPrefVersionCode = "versionCode";

    public static final String kPrefRefreshToken = "refreshToken";

    // Did remote wipe
    public static final String kPrefDidRemoteWipe = "didRemoteWipe";

    public static final String kPrefFirstName = "firstName";


    public void clearAllPrefs() {
        if (null != mPreferences) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.clear();
            editor.apply();
        }

    }

    public void clearPref(String key) {
        // An editor is opened only when the key is actually present.
        if (null != mPreferences && mPreferences.contains(key)) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * AES Encryption
     * <p>
     *
     * @return Encrypted String message
     */
    public String encryptString(String value) {
        String returnValue = null;
        // START Encrypting a strings
        try {
            byte[] seedValue = kSecureString.getBytes(UTF_8);
            byte[] encodedKey = MessageDigest.getInstance(MD_SHA1).digest(seedValue);
            encodedKey = Arrays.copyOf(encodedKey, KEY_LENGTH);
            byte[] salt = getRandomSalt();
            Cipher cipher = Cipher.getInstance(GCM_NOPADDING);
            GCMParameterSpec ivSpec = new GCMParameterSpec(128, salt);
            secretKeySpec = new SecretKeySpec(encodedKey, AES);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            byte[] text = value.getBytes(UTF_8);
            byte[] encryptedValue = cipher.doFinal(text);
            // The stored layout is 16 IV characters followed by the Base64 ciphertext plus its
            // 16-byte tag. decryptString splits at exactly that offset.
            returnValue = new String(salt, UTF_8) + Base64.encodeToString(encryptedValue, Base64.DEFAULT);
        } catch (Exception ex) {
            DebugLog.d(TAG, "AESEncrypt pref", ex);
        }
        // END Encrypting a strings

        // Return AES encrypted Base64 encoded string
        return returnValue;
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        if (null != mPreferences) {
            return mPreferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns defaultValue when init has not run, the key is absent, or the stored text does not
     * parse as a JSON array.
     */
    public JSONArray getPrefJSONArray(String key, JSONArray defaultValue) {
        JSONArray returnValue = defaultValue;
        if (null != mPreferences) {
            String defaultString = null;
            String theArrayAsString = mPreferences.getString(key, defaultString);
            try {
                if (null != theArrayAsString) {
                    returnValue = new JSONArray(theArrayAsString);
                }
            } catch (JSONException ex) {
                DebugLog.d(TAG, ex.getLocalizedMessage());
            }
        }
        return returnValue;
    }

    public long getPrefLong(String key, long defaultValue) {
        if (null != mPreferences) {
            return mPreferences.getLong(key, defaultValue);
        }

        return defaultValue;
    }

    /**
     * Unlike the other getters, this returns null rather than defaultValue when init has not run.
     */
    public String getPrefString(String key, String defaultValue) {
        String returnValue = null;
        if (null != mPreferences) {
            // Any key containing "encrypted" (case-sensitive), such as kPrefPassword or
            // kPrefOfflinePIN, is decrypted, and a failed decryption yields null.
            if (key.contains("encrypted")) {
                returnValue =  getAndDecryptString(key, defaultValue);
            } else {
                returnValue =  mPreferences.getString(key, defaultValue);
            }
        }
        return returnValue;
    }

    public boolean hasPref(String key) {
        if (null != mPreferences) {
            return mPreferences.contains(key);
        }

        return false;
    }

    /**
     * The only place mPreferences is assigned, so this must run before any other accessor has an
     * effect.
     */
    public void init(AWContainerApp activity) {
        mPreferences = activity.getSharedPreferences("ClientPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Removes the mKeyAlias entry from the Android keystore. If the entry is missing or the
     * keystore call fails, the error is logged and ignored.
     */
    public void removeEncryptionKeys() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(mKeyAlias);
        } catch (Exception ex) {
            //might just not be present
            DebugLog.d(TAG, "Clear keystore.", ex);
        }
    }

    private static final String mKeyAlias = "AWClientPrefsKey";

    public void setPrefBoolean(String key, boolean value) {
        if (null != mPreferences) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

    }

    public void setPrefJSONArray(String key, JSONArray values) {
        if (null != mPreferences) {
            // Stored as JSON text so getPrefJSONArray can parse it back.
            String arrayAsString = values.toString();
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(key, arrayAsString);
            editor.apply();
        }
    }

    public void setPrefLong(String key, long value) {
        if (null != mPreferences) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * Uses the same "encrypted" substring test as getPrefString, so each key is written and read
     * by the same route.
     */
    public void setPrefString(String key, String value) {
        if (null != mPreferences) {
            //is this an encrypted pref?
            if (key.contains("encrypted")) {
                setAndEncryptPrefString(key, value);
            } else {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(key, value);
                editor.apply();
            }
        }
    }

}
