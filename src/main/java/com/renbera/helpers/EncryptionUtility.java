/*
 * Downloads an RSA public key from the API and encrypts strings with it. getInstance lazily
 * creates one shared instance, and the constructor starts an AsyncTask whose onPostExecute stores
 * the downloaded PEM text in publicKey. encryptData fetches the key synchronously if it is still
 * null, strips the PEM header lines, decodes the Base64 body into an X.509 key, encrypts with RSA
 * and PKCS#1 padding, and returns Base64 text. Any failure along the way results in null.
 */
package com.renbera.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.renbera.general.CommonUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Helper class that will asynchronously load the public key from the web API and encrypt JSON strings using RSA encryption
 */
public class EncryptionUtility {

    private Context applicationContext;
    /**
     * PEM text as downloaded, with each line ending in "\n". It stays null until a download
     * succeeds, and a failed background download sets it back to null.
     */
    private String publicKey;

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance from another
     * thread.
     */
    private static volatile EncryptionUtility instance = null;

    /**
     * Double-checked locking creates at most one instance through this method. When none exists
     * yet and context is null, it returns null; once the instance exists, later context arguments
     * are ignored.
     */
    public static EncryptionUtility getInstance(Context context) {

        if (instance == null && context != null) {

            synchronized (EncryptionUtility.class) {

                if (instance == null) {
                    instance = new EncryptionUtility(context);
                }
            }

        }
        return instance;
    }

    /**
     * Each direct call starts its own download, separate from the shared instance. Keeping only
     * the application context avoids holding on to an activity.
     */
    public EncryptionUtility(Context context){
        applicationContext = context.getApplicationContext();
        retrievePublicKey();
    }

    private void retrievePublicKey(){
        PublicKeyRetriever retriever = new PublicKeyRetriever();
        retriever.execute();
    }

    /**
     * Asynchronous task for downloading the public key
     */
    private class PublicKeyRetriever extends AsyncTask<String, Void, String> {

        /**
         * Stays null if the base URL is malformed; openConnection then throws inside
         * doInBackground, and that is caught and reported as a null result.
         */
        URL url;

        public PublicKeyRetriever(){
            try {
                String baseUrl = CommonUtilities.getBaseUrl(applicationContext);
                url = new URL(baseUrl + "api/system/encrypt/key");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            URLConnection conn;
            try {
                conn = url.openConnection();

                //Create a timeout of 10 seconds if the response takes too long
                int timeoutConnection = 10000;
                conn.setConnectTimeout(timeoutConnection);
                int timeoutSocket = 10000;
                conn.setReadTimeout(timeoutSocket);

                InputStream is = new BufferedInputStream(conn.getInputStream());

                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, DEFAULT_ENCODING), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Re-adding "\n" after every line is what lets the "-----BEGIN PUBLIC
                        // KEY-----\n" replacement in encryptData match.
                        sb.append(line).append("\n");
                    }

                    result = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream even when reading fails partway.
                    is.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread and overwrites the key even with null, so a failed
            // background download clears any key already fetched by encryptData.
            publicKey = result;
        }

    }

    /**
     * Encrypts a string of data using the RSA public key encryption.
     * @param data string of data
     * @return Encrypted string of data, or null when it could not be encrypted
     */
    public String encryptData(String data) {
        String encryptedString = null;

        try {
            // A key that has not arrived yet, or whose download failed, is fetched here, on the
            // caller's background thread.
            if (publicKey == null) {
                // If this fetch also fails, publicKey stays null, the replace call below throws,
                // and the method returns null.
                publicKey = new PublicKeyRetriever().doInBackground();
            }

            KeyFactory keyFac = KeyFactory.getInstance("RSA");

            // The header must be followed by exactly "\n" to be removed; the footer is removed
            // without its trailing newline.
            String pubKey = publicKey.replace("-----BEGIN PUBLIC KEY-----\n","")
                    .replace("-----END PUBLIC KEY-----","");

            // The decoded bytes must be a DER-encoded SubjectPublicKeyInfo structure, which is
            // what X509EncodedKeySpec expects.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(pubKey.getBytes(), Base64.DEFAULT));

            RSAPublicKey key = (RSAPublicKey) keyFac.generatePublic(keySpec);

            // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11; for a
            // 2048-bit key that is 245 bytes, and longer input makes doFinal throw, which yields
            // null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] encryptedBytes = cipher.doFinal(data.getBytes());

            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline; a 256-byte
            // ciphertext becomes 344 Base64 characters plus those line breaks.
            encryptedString = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

}
