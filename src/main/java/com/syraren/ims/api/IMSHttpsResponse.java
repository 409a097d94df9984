package com.syraren.ims.api;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * Wrapper around {@link HttpsURLConnection} to perform https connections.
 */
@SuppressWarnings("unused")
class IMSHttpsResponse implements Closeable
{

    /**
     * Associated HTTP response code from the last response.
     */
    int mResponseCode = -1;

    /**
     * Associated HTTP status message from the last response.
     */
    String mStatusMessage = null;

    /**
     * Associated HTTP response body.
     */
    InputStreamEntity mEntity = null;

    /**
     * Keep the reference of the open connection.
     */
    HttpsURLConnection mConnection = null;

    /**
     * Connection timeout in milliseconds.
     */
    int mConnectTimeout = 0;

    /**
     * Socket reading timeout in milliseconds.
     */
    int mReadTimeout = 0;

    /**
     * General GMI headers to add to every connection.
     */
    Map<String, String> mDefaultHeaders = null;

    /**
     * Android {@link Context} object passed to the signer.
     */
    Context mContext = null;

    /**
     * {@link com.syraren.ims.api.GmiSignature} used to sign requests.
     */
    GmiSignature mSignator = null;

    /**
     * {@link InputData} object used in the last request.
     */
    public InputData mInputData = null;

    /**
     * 
     * @param aDefaultHeaders General GMI headers to add to every connection.
     * @param aConnectTimeout Connection timeout in milliseconds.
     * @param aReadTimeout Socket reading timeout in milliseconds.
     */
    public IMSHttpsResponse(Map<String, String> aDefaultHeaders, int aConnectTimeout,
            int aReadTimeout)
    {
        this.mDefaultHeaders = aDefaultHeaders;
        this.mConnectTimeout = aConnectTimeout;
        this.mReadTimeout = aReadTimeout;
    }

    /**
     * 
     * @param aDefaultHeaders The ones that are there by default that shouldn't be changed
     * @param aConnectTimeout Connection timeout in milliseconds.
     * @param aReadTimeout Socket reading timeout in milliseconds.
     * @param aContext Android {@link Context} passed to the signer.
     * @param aSignator Signer used to create the GMI signature.
     */
    public IMSHttpsResponse(Map<String, String> aDefaultHeaders, int aConnectTimeout,
            int aReadTimeout, Context aContext, GmiSignature aSignator)
    {
        this.mDefaultHeaders = aDefaultHeaders;
        this.mConnectTimeout = aConnectTimeout;
        this.mReadTimeout = aReadTimeout;
        this.mContext = aContext;
        this.mSignator = aSignator;
    }

    /**
     * This method is used to issue the actual request and get the response.
     * 
     * @param aInputData {@link InputData} object that holds the required data for the request.
     * @throws IOException If there is an underlying problem with the data being sent.
     */
    public void generateResponse(InputData aInputData) throws IOException
    {
        // Get rid of any old received entity
        this.closeReceivedEntity();
        // Any IOException from here on closes the connection, the received entity and the current
        // InputData before it is rethrown, so a failed request leaves nothing open.
        try {
            // set up the SSL
            this.mConnection = (HttpsURLConnection) new URL(aInputData.mUrl).openConnection();
            // Each request uses the socket factory of its own SSL context, so certificates and
            // trust settings can differ between calls on the same instance.
            this.mConnection.setSSLSocketFactory(aInputData.mSSLContext.getSocketFactory());
            this.mConnection.setRequestMethod(aInputData.mRequestMethod);
            // This is set before the default and per-request headers, so either of them can
            // replace the Accept value.
            this.mConnection.setRequestProperty("Accept", ContentType.TEXT_PLAIN.getMimeType());
            this.mConnection.setReadTimeout(this.mReadTimeout);
            this.mConnection.setConnectTimeout(this.mConnectTimeout);
            if (this.mDefaultHeaders != null) {
                // Process the default headers
                for (Entry<String, String> aField : this.mDefaultHeaders.entrySet()) {
                    // setRequestProperty replaces any earlier value for the same key, so default
                    // headers override Accept and are themselves overridden by per-request
                    // headers.
                    this.mConnection.setRequestProperty(aField.getKey(), aField.getValue());
                }
            }
            if (aInputData.mHeaders != null) {
                // process the new headers, if any
                for (Entry<String, String> aField : aInputData.mHeaders.entrySet()) {
                    this.mConnection.setRequestProperty(aField.getKey(), aField.getValue());
                }
                // GMI-URL is added to the caller's map only after the headers have been copied
                // onto the connection, so it is not sent on this request. Because the map is the
                // caller's own, a reused map carries the first URL into later calls.
                if (!aInputData.mHeaders.containsKey(GMI_URL_HEADER)) {
                    // record the url in the headers
                    aInputData.mHeaders.put(GMI_URL_HEADER, aInputData.mUrl);
                }
            }
            // The signature header is set after both header maps, so neither map can override it.
            if (aInputData.mSign != null)
                this.mConnection.setRequestProperty("GMI-SIGN", aInputData.mSign);
            // Bodyless requests never enable output, so no request body or Content-Type is sent
            // for them.
            if (aInputData.mBody != null)
                // If the HttpEntity is defined send it
                sendEntity(this.mConnection, aInputData.mBody);
            // getResponseCode is what actually runs the exchange when no body was written; the
            // status message and body are only available after it.
            this.mResponseCode = this.mConnection.getResponseCode();
            this.mStatusMessage = this.mConnection.getResponseMessage();
            // The stream stays open until closeReceivedEntity or close runs, so callers must read
            // the body before starting another request on this instance.
            this.mEntity = (InputStreamEntity) receiveEntity(this.mConnection);
        }
        catch (IOException anException) {
            // In case of an exception the underline connection has to be closed
            this.close();
            throw anException;
        }
    }

    /**
     * Issues a GMI secure request and creates the GMI signature.
     * 
     * @param aLocator The URL to send the request to.
     * @param aRequestMethod The request method.
     * @param aSslContext A valid SSL context to perform the secure connection
     * @param aEntity The request body, may be null
     * @param aHeaders Additional headers to add or override to the default ones
     * @throws MalformedURLException
     * @throws IOException
     */
    public void generateResponse(String aLocator, String aRequestMethod, SSLContext aSslContext,
            HttpEntity aEntity, Map<String, String> aHeaders) throws MalformedURLException,
            IOException
    {
        // The short form always signs, which requires the signing constructor; with the first
        // constructor mSignator is null and this call fails.
        this.generateResponse(aLocator, aRequestMethod, aSslContext, aEntity, aHeaders, true);

    }

    /**
     * Returns null after close() and before the first request made through the locator overloads.
     */
    public InputData getInputData()
    {
        return this.mInputData;
    }

    /**
     * Issues and GMI secure request
     * 
     * @param aLocator The URL to send the request to.
     * @param aRequestMethod The request method.
     * @param aSslContext A valid SSL context to perform the secure connection
     * @param aEntity An {@link HttpEntity} object
     * @param aHeaders Additional headers to add or override to the default ones
     * @param aGenerateSignature Flag if this method should create the GMI signature
     * @throws MalformedURLException
     * @throws IOException
     */
    public void generateResponse(String aLocator, String aRequestMethod, SSLContext aSslContext,
            HttpEntity aEntity, Map<String, String> aHeaders, boolean aGenerateSignature)
            throws MalformedURLException, IOException
    {
        // close and previous connection
        this.close();
        // Get the data ready for the request
        this.mInputData = new InputData(aLocator, aRequestMethod, aSslContext, aEntity, aHeaders,
                aGenerateSignature);
        // mInputData is kept so that a later close() consumes the request body and clears the
        // request data.
        this.generateResponse(this.mInputData);
    }

    /**
     * This will make sure there isn't a received entity dangling around.
     * 
     * @throws IOException If there is a problem reading from the underlying content source.
     */
    void closeReceivedEntity() throws IOException
    {
        if (this.mEntity != null) {
            // consumeContent drains the stream, so whatever part of the body was not read is
            // discarded.
            this.mEntity.consumeContent();
            this.mEntity = null;
        }
    }

    @Override
    public void close() throws IOException
    {
        // Disconnect comes first, and each field is set to null afterwards, so calling close twice
        // is harmless.
        if (this.mConnection != null) {
            this.mConnection.disconnect();
            this.mConnection = null;
        }
        this.closeReceivedEntity();
        if (this.mInputData != null) {
            this.mInputData.close();
            this.mInputData = null;
        }
    }

    /**
     * Get the general headers that all GMI connections need
     * 
     * @return A key-value {@link Map} object that can be used to send on each HTTP request
     */
    public Map<String, String> getDefaultHeaders()
    {
        return this.mDefaultHeaders;
    }

    /**
     * Get the HTTP response code from the last server response.
     */
    public int getResponseCode()
    {
        return this.mResponseCode;
    }

    /**
     * Get the associated headers from the last server response.
     */
    public Map<String, List<String>> getHeaders()
    {
        // This throws NullPointerException after close() or before any request, because the
        // connection reference is cleared.
        return this.mConnection.getHeaderFields();
    }

    /**
     * Get the associated response body from the last server response.
     */
    public HttpEntity getResponseBody()
    {
        return this.mEntity;
    }

    /**
     * Get the associated status message from the last server response
     */
    public String getStatusMessage()
    {
        return this.mStatusMessage;
    }

    /**
     * Throws a generic http exception
     */
    public void throwGenericHTTPException() throws IOException
    {
        // This method never returns normally. It always throws, and the finally block closes the
        // connection even when building the message fails.
        try {
            URL anUrl = this.mConnection.getURL();
            String aReason = String.format("Generic Http Exception on '%s'\r\n", anUrl.toString());
            Map<String, List<String>> headers = this.getHeaders();
            for (Entry<String, List<String>> aField : headers.entrySet()) {
                String aKey = aField.getKey();
                // The status line, such as "HTTP/1.1 500 Internal Server Error", is stored under a
                // null key. It is written as space-separated values instead of as "key: value".
                if (aKey != null) {
                    List<String> aValueList = aField.getValue();
                    for (String aValue : aValueList) {
                        aReason += (aKey + ": " + aValue + "\r\n");
                    }
                }
                else {
                    List<String> aValueList = aField.getValue();
                    for (String aValue : aValueList) {
                        aReason += (aValue + " ");
                    }
                    aReason += "\r\n";
                }
            }
            aReason += "\r\n";
            // This reads the whole remaining body into the exception message using the platform
            // default charset, not the response charset.
            if (this.mEntity != null)
                aReason += (EntityUtils.toString(this.mEntity, Charset.defaultCharset()
                        .displayName()));
            throw new IOException(aReason);
        }
        finally {
            this.close();
        }
    }

    /**
     * Receive a connection response body as an {@link HttpEntity} object
     * 
     * @param aConnection The connection to read from
     * @return A {@link HttpEntity} that represents the message body contents.
     */
    static HttpEntity receiveEntity(HttpURLConnection aConnection) throws IOException
    {
        // The content length is -1 when unknown, in that case use zero
        long aLength = aConnection.getContentLength();
        // Because of the getInputStream fallback, the entity is built from the error stream for
        // status codes of 400 and above.
        InputStream aStream = null;
        try {
            aStream = new BufferedInputStream(aConnection.getInputStream());
        }
        catch (IOException anException) {
            // On error responses the body is read from the error stream
            aStream = new BufferedInputStream(aConnection.getErrorStream());
        }
        // An unknown length of -1 is stored as 0, so callers cannot tell an empty body from an
        // unknown length by the length alone.
        InputStreamEntity aEntity = new InputStreamEntity(aStream, (aLength != -1 ? aLength : 0));
        aEntity.setContentType(aConnection.getContentType());
        aEntity.setContentEncoding(aConnection.getContentEncoding());
        return aEntity;
    }

    /**
     * Sends an {@link HttpEntity} object to the associated connection.
     * 
     * @param aConnection The connection to write to
     * @param aEntity The body to send
     */
    static void sendEntity(HttpURLConnection aConnection, HttpEntity aEntity) throws IOException
    {
        // first set up the headers
        if (aEntity.getContentType() != null)
            aConnection.addRequestProperty("Content-Type", aEntity.getContentType().getValue());
        // Enable writing the request body
        aConnection.setDoOutput(true);
        // A known length uses fixed-length streaming. The int cast wraps for bodies over 2 GB. A
        // negative length, meaning unknown, falls back to chunked mode with the default chunk
        // size.
        if (aEntity.getContentLength() >= 0)
            aConnection.setFixedLengthStreamingMode((int) aEntity.getContentLength());
        else
            aConnection.setChunkedStreamingMode(0);
        // get the body from the entity to send
        aEntity.writeTo(aConnection.getOutputStream());
    }

    /**
     * Get the content type of the last server response.
     * 
     * @return The first Content-Type header value, or null if there is none
     */
    public String getResponseContentType()
    {
        Map<String, List<String>> headers = this.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            List<String> aValueList = headers.get("Content-Type");
            if (aValueList != null && !aValueList.isEmpty())
                return aValueList.get(0);
        }
        return null;
    }

    /**
     * This contains all of the GMI data required for a request
     * 
     */
    class InputData implements Closeable
    {
        public HttpEntity mBody = null;

        public Map<String, String> mHeaders = null;

        public String mUrl = null;

        public String mSign = null;

        public String mRequestMethod = null;

        public SSLContext mSSLContext = null;

        /**
         * This constructor reads the request body to sign it before the request is sent.
         */
        public InputData(String aLocator, String aRequestMethod, SSLContext aSslContext,
                HttpEntity aEntity, Map<String, String> aHeaders, boolean aGenerateSignature)
                throws IllegalStateException, IOException
        {
            this.mBody = aEntity;
            this.mUrl = aLocator;
            this.mHeaders = aHeaders;
            this.mRequestMethod = aRequestMethod;
            this.mSSLContext = aSslContext;
            if (aGenerateSignature) {
                InputStream aStream = null;
                // A body whose getContent can be called only once is buffered first, so the signer
                // does not use it up before sendEntity writes it.
                if (this.mBody != null && !this.mBody.isRepeatable())
                    this.mBody = new IMSCommunicator.RepeatableHttpEntityCopy(this.mBody);
                if (this.mBody != null)
                    aStream = this.mBody.getContent();
                this.mSign = IMSHttpsResponse.this.mSignator.signRequest(
                        IMSHttpsResponse.this.mContext, this.mUrl, aStream);
            }
        }

        @Override
        public void close() throws IOException
        {
            this.mHeaders = null;
            this.mUrl = null;
            this.mSign = null;
            this.mRequestMethod = null;
            this.mSSLContext = null;
            // Consuming the body releases any stream it holds; all other fields are only cleared.
            if (this.mBody != null) {
                this.mBody.consumeContent();
                this.mBody = null;
            }
        }
    }

    /**
     * Key for url header
     */
    public static final String GMI_URL_HEADER = "GMI-URL";

}
