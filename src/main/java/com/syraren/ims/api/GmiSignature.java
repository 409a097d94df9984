package com.syraren.ims.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Signs requests with this device's key pair. The pair (EC P-256) is made once, kept in the
 * application's private preferences, and its public key goes to the server as PEM when the device
 * registers; the GMI-SIGN header then carries a signature over the request's URL and its body or
 * metadata.
 */
class GmiSignature
{
    /**
     * A preferences file of its own. Its two keys hold the pair as single-line Base64 DER: PKCS#8
     * for the private key and X.509 for the public key.
     */
    private static final String PREFS = "com.syraren.ims.api.GmiSignature";
    private static final String KEY_PRIVATE = "private";
    private static final String KEY_PUBLIC = "public";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Makes the key pair on a new thread unless it exists already.
     */
    void generateKeyPairInBackground(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    getOrGenerateKeyPair(context);
                }
                catch (GeneralSecurityException e)
                {
                    // The failure is only logged. The next signing or PEM request tries generation
                    // again.
                    Log.e("GmiSignature", "key pair generation failed", e);
                }
            }
        }).start();
    }

    /**
     * @return the public key as PEM, or null when the key pair cannot be had
     */
    String getOrGeneratePublicKeyAsPEM(Context context)
    {
        try
        {
            // DEFAULT Base64 breaks lines at 76 characters and ends with a newline, so the END
            // line follows the body directly.
            String body = Base64.encodeToString(getOrGenerateKeyPair(context).getPublic().getEncoded(), Base64.DEFAULT);
            return "-----BEGIN PUBLIC KEY-----\n" + body + "-----END PUBLIC KEY-----\n";
        }
        catch (GeneralSecurityException e)
        {
            Log.e("GmiSignature", "no key pair", e);
            return null;
        }
    }

    String signRequest(Context context, String url, String metadata) throws IOException
    {
        // Null metadata signs the URL with empty content, the same as a missing body.
        return sign(context, url, metadata == null ? new byte[0] : metadata.getBytes(UTF8));
    }

    /**
     * @param body the request body, read to its end; may be null
     */
    String signRequest(Context context, String url, InputStream body) throws IOException
    {
        // The whole body is buffered in memory. The stream is left at its end and is not closed
        // here.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (body != null)
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = body.read(buffer)) != -1;)
                bytes.write(buffer, 0, n);
        }
        return sign(context, url, bytes.toByteArray());
    }

    private String sign(Context context, String url, byte[] content) throws IOException
    {
        try
        {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(getOrGenerateKeyPair(context).getPrivate());
            // The URL bytes then the content, with no separator, so a verifier must hash the same
            // concatenation.
            signature.update(url.getBytes(UTF8));
            signature.update(content);
            // NO_WRAP keeps the signature on one line so it fits a header.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            // Crypto failures reach the signing callers as IOException.
            throw new IOException("could not sign the request", e);
        }
    }

    /**
     * Static and synchronized, so the background thread and a first signing cannot each create and
     * store a different pair.
     */
    private static synchronized KeyPair getOrGenerateKeyPair(Context context) throws GeneralSecurityException
    {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String privateKey = prefs.getString(KEY_PRIVATE, null);
        String publicKey = prefs.getString(KEY_PUBLIC, null);
        // A stored pair is reused only when both halves are present. Otherwise a new pair
        // overwrites whatever is there.
        if (privateKey != null && publicKey != null)
        {
            KeyFactory factory = KeyFactory.getInstance("EC");
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        // apply() writes in the background, and the pair in memory is returned at once.
        prefs.edit().putString(KEY_PRIVATE, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString(KEY_PUBLIC, Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)).apply();
        return pair;
    }
}
