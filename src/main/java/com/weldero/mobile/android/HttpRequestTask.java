package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.appControllers.GatewayReachabilityController;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpRequestTask provides background execution of an HTTP URL connection request.
 * Results of the connection are returned as part of both the callback provided, if any, as well as
 * a result provided by the AsyncTask::get() method call.
 *
 */
public class HttpRequestTask extends AsyncTask<String, Void, HttpRequestResult>
{
    /**
     * Measured in chars. Each read appends up to 16384 chars to the body.
     */
    private final static int READ_BUF_SIZE = 16384;          // size of buffer used to read response
    /**
     * Connect waits up to 15 s. Read waits up to 10 s unless a timeout parameter overrides it.
     */
    private final static int CONNECT_TIMEOUT = 15000;        // connection request timeout
    private final static int READ_TIMEOUT = 10000;           // read timeout
    private static final String TAG = "HttpRequestTask";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final String OTAG_TOKEN_HEADER = "otagtoken";
    public static final String CONTENT_APPLICATION_JSON = "application/json;charset=utf-8";
    public static final String HTTP_POST = "POST";

    /**
     * callback reference (if any)
     */
    private HttpRequestCallback mCallback = null;

    /**
     * Supplies the configured server used for cookie storage and the host check after the
     * response.
     */
    ServerController mServerController = new ServerController();

    /**
     * interface for providing an optional callback. Must be implemented by a class
     * and provided as a call back.
     */
    public interface HttpRequestCallback
    {
        void OnComplete( HttpRequestResult results );
    }

    // No explicit methods for setting parameters, instead we rely on the AsyncTask's execution
    // string array. The order in which the string params is passed is given by the
    // READ_IDX_* indices below
    @Override
    protected void onPreExecute()
    {
        // Do nothing for now
    }

    /**
     * Perform the HTTP operation on a background thread, minimizing interaction with the main
     * thread. If the state of a process depends on the results of this operation, then the
     * calling thread should wait for this thread to complete. Once the task is complete it is
     * the responsibity of the calling process to start any necessary process via intent broadcast
     * or some other means.
     * @param params The first string parameter is the URL to access. The second is the method
     *               (GET, PUT, POST, DELETE, etc.). The following ones are the request body, the
     *               content type, the OTAG token, the read timeout and the "no headers" flag.
     *               Any further parameters are assumed to be HTTP header arguments, each defined
     *               using "key;value" as the string parameter,
     *               ie, "content-length;1234", "content-type;text"
     * @return Instance of the result returned. See HttpRequestResult.java
     */
    @Override
    protected HttpRequestResult doInBackground(String... params)
    {
        // Pre-built so the caller receives a non-null result even when doTheRequest throws.
        HttpRequestResult result = new HttpRequestResult();

        try
        {
            result = doTheRequest(params);
        }
        catch (IOException e)
        {
            result.setErrorString(e.getMessage());
            DebugLog.d( TAG, e.getLocalizedMessage() );
        }
        return result;
    }

    /**
     * Positional contract shared by doTheRequest and Builder.buildAndExecute. Changing an index
     * requires changing both.
     */
    private static int READ_IDX_URL = 0;
    private static int READ_IDX_METHOD = 1;
    private static int READ_IDX_BODY = 2;
    private static int READ_IDX_CONTENT_TYPE = 3;
    private static int READ_IDX_OTAG_TOKEN = 4;
    private static int READ_IDX_TIMEOUT = 5;
    private static int READ_IDX_NO_HEADERS = 6;
    private static int READ_IDX_HEADER_START = 7;

    private HttpRequestResult doTheRequest(String... params) throws IOException
    {
        HttpRequestResult result = new HttpRequestResult();
        HashMap<String, String> headers = new HashMap<>();
        java.net.HttpURLConnection connection;

        Boolean noHeaders = false;

        int paramCount = params.length;

        try
        {
            // Only URL and method are required. Missing trailing entries read as null below.
            if( paramCount < READ_IDX_METHOD+1 )
            {
                throw(new InvalidParameterException("Too few parameters to form request"));
            }

            String url = params[READ_IDX_URL];          // The URL to perform
            String method = params[READ_IDX_METHOD];          // The method to use
            String body = (paramCount >= READ_IDX_BODY+1) ? params[READ_IDX_BODY] : null;
            String contentType = (paramCount >= READ_IDX_CONTENT_TYPE+1) ? params[READ_IDX_CONTENT_TYPE] : null;
            String otagToken = (paramCount >= READ_IDX_OTAG_TOKEN+1) ? params[READ_IDX_OTAG_TOKEN] : null;
            String timeout = (paramCount >= READ_IDX_TIMEOUT+1) ? params[READ_IDX_TIMEOUT] : null;
            if( paramCount >= READ_IDX_NO_HEADERS+1 )
            {
                // parseBoolean yields true only for "true" in any case. Null or anything else
                // leaves headers enabled.
                noHeaders = Boolean.parseBoolean(params[READ_IDX_NO_HEADERS]);
            }

            if( paramCount >= READ_IDX_HEADER_START+1 )
            {
                for( int i=READ_IDX_HEADER_START; i < paramCount; i++ )
                {
                    if( null != params[i] )
                    {
                        int splitIndex = params[i].indexOf( ";" );
                        // Each extra header must be "key;value" and is split at the first ';', so
                        // the value may itself contain ';'. An entry without ';' makes substring
                        // throw, and the outer catch then ends the request with no response code.
                        headers.put(  params[i].substring( 0, splitIndex ), params[i].substring( splitIndex +1 ));
                    }
                }
            }

            // the HTTP request
            DebugLog.d( TAG, "Issuing " + method + " request to " + url );
            URL urlObj = new URL( url );
            // getup connection using protocol type supplied
            if( urlObj.getProtocol().equals( "https" ))
            {
                connection = ( HttpsURLConnection ) urlObj.openConnection();

                // HTTPS certificate validation against the downloaded certificate
                File file = new File(AWContainerApp.mFileManager.getCertDownloadPath("cert"));//certificate Download path
                FileInputStream is = null;
                try
                {

                    is = new FileInputStream(file);
                    KeyStore keyStore = KeyStore.getInstance(   KeyStore.getDefaultType() );
                    keyStore.load(is, "1234".toCharArray());//Certificate Password
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    SSLContext sslCon = SSLContext.getInstance("TLS");
                    sslCon.init(null, tmf.getTrustManagers(), null);
                    ((HttpsURLConnection)connection).setSSLSocketFactory(sslCon.getSocketFactory());

                }
                catch (Exception e)
                {
                    DebugLog.d("certificate validation", String.valueOf(e));

                    DebugLog.d( TAG, "Request fail", e );
                    // Failures against "notifications" URLs or HEAD requests do not mark the
                    // gateway unreachable or start a reachability test. The outer catch applies
                    // the same rule.
                    if( null != params[READ_IDX_URL] )
                    {
                        if( !params[0].contains( "notifications" )
                                && !params[READ_IDX_METHOD].equals( "HEAD" ))
                        {
                            AWContainerApp.mSessionController.setCanSeeGateway(false);
                            //Monitor and Test the accessibility of the Server or Gateway,
                            //such as while they are down for maintenance, production is not accessible...
                            GatewayReachabilityController.getInstance().testGatewayReachability();
                        }
                    }
                    // The trust store could not be loaded, so nothing is sent and the caller gets
                    // a result with no response code.
                    return result;
                }
                finally
                {
                    if( is != null )
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                    }
                }
            }
            else
            {
                connection = ( HttpURLConnection ) urlObj.openConnection();
            }

            // Timeout is in milliseconds. Integer.decode also accepts hex ("0x...") and octal
            // forms. A non-numeric value or a value beyond int range throws, and the outer catch
            // ends the request.
            connection.setReadTimeout(( timeout != null && timeout.length() > 0 ) ?
                    Integer.decode( timeout ) : READ_TIMEOUT );
            connection.setConnectTimeout( CONNECT_TIMEOUT );
            connection.setRequestMethod( method );
            if( contentType != null && contentType.length() > 0 )
            {
                connection.setRequestProperty( "content-type", contentType );
            }

            // Auth headers are added only when signed in online and not suppressed. OAuth2
            // sessions send Authorization, all others send the supplied otagtoken, else the
            // session's, when non-empty.
            if (!noHeaders && AWContainerApp.mSessionController.isSignedInOnline()) 
            {
                if ("oauth2".equals( AWContainerApp.mSessionController.getLoginType()))
                {
                    connection.setRequestProperty(
                        "Authorization",
                        AWContainerApp.mSessionController.getAuthorizationHeader()
                    );
                }
                else
                {
                    String token = ( otagToken != null && otagToken.length() > 0 ) ?
                            otagToken : AWContainerApp.mSessionController.getOtagToken();
                    if( token!=null && token.length() > 0 )
                    {
                        connection.setRequestProperty( OTAG_TOKEN_HEADER, token );
                    }
                }
            }

            // Set before the custom headers, so a caller-supplied header with the same name
            // replaces this one or an auth header.
            connection.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());

            // add any custom request headers
            Iterator<String> it = headers.keySet().iterator();
            String key, value;
            while( it.hasNext() )
            {
                key = it.next();
                value = headers.get( key );
                connection.setRequestProperty( key, value );
            }
            connection.setDoInput( true );
            // Must be set before connect(). Output is enabled only for a non-empty body, matching
            // the write below.
            connection.setDoOutput(( body != null && body.length() > 0 ));

            connection.connect();

            // if there's the request contains a body, we need to stream that body
            if(( body != null && body.length() > 0 ))
            {
                try ( OutputStream outStream = connection.getOutputStream())
                {
                    outStream.write( body.getBytes( StandardCharsets.UTF_8 ));
                    outStream.flush();
                }
            }

            result.setResponseCode( connection.getResponseCode() );
            DebugLog.d( TAG, "The response code: " + result.getResponseCode() );

            // Only 200 reads the body and stores cookies. Other 2xx codes such as 201 or 204 leave
            // the body unset but still get headers below.
            if( HttpsURLConnection.HTTP_OK == result.getResponseCode() )
            {
                try (InputStream is = connection.getInputStream();
                     BufferedReader reader = new BufferedReader( new InputStreamReader( is, StandardCharsets.UTF_8 )))
                {
                    char[] charBuf = new char[READ_BUF_SIZE];
                    StringBuilder sb = new StringBuilder();

                    int bytesRead = 0;
                    while(( bytesRead = reader.read( charBuf, 0, READ_BUF_SIZE ) ) >= 0 )
                    {
                        sb.append( charBuf, 0, bytesRead );
                        // Checked after each chunk, so a cancelled task keeps the partial body
                        // read so far.
                        if( isCancelled() )
                        {
                            // stop reading once the task has been cancelled
                            connection.disconnect();
                            break;
                        }
                    }

                    result.setResponseBody( sb.toString() );
                }
                List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
                if (null != cookies && cookies.size() > 0 )
                {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String server = mServerController.getServer();
                    for( String cookieStr : cookies )
                    {
                        // Only the first cookie parsed from each Set-Cookie line is kept, and it
                        // is stored both in app storage and in the WebView cookie store for the
                        // configured server.
                        HttpCookie cookie = HttpCookie.parse( cookieStr ).get(0);
                        AWContainerApp.saveCookie(cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(server, cookie.getName() + "=" + cookie.getValue());
                    }
                }
            }
            // Headers are recorded for every response code, not only 200, by name in any case, as
            // Android's HttpURLConnection gives them (the JDK's map is case-sensitive).
            java.util.Map<String, List<String>> responseHeaders = new java.util.TreeMap<>( java.util.Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ));
            responseHeaders.putAll( connection.getHeaderFields() );
            result.setResponseHeaders( responseHeaders );

            // release the connection on a server error
            if( HttpsURLConnection.HTTP_INTERNAL_ERROR == result.getResponseCode() )
            {
                // Released only on 500. Other responses leave the connection as is.
                connection.disconnect();
            }

            if(AWContainerApp.Application.currentActivity.getClass() != ServerActivity.class
                    && mServerController.isValidUrl(mServerController.getServer())){
                String serverUrl = connection.getURL().getProtocol()+"://"+connection.getURL().getHost();
                if(connection.getURL().getPort()!=-1){
                    serverUrl = serverUrl+":"+connection.getURL().getPort();
                }

                // Matches either the configured server or the login URL with "/otdsws/login"
                // stripped, compared case-insensitively.
                if(!serverUrl.equalsIgnoreCase(mServerController.getServer()) && !AWContainerApp.mOtdsLoginUrlData.getLoginUrl()
                        .replace("/otdsws/login", "").equalsIgnoreCase(serverUrl))
                {
                    return new HttpRequestResult();
                }

                AWContainerApp.mSessionController.setCanSeeGateway(true);
            }

        }

        catch( Exception e )
        {
            result.setErrorString( e.getMessage() );
            DebugLog.d( TAG, "Request fail", e );
            if( null != params[READ_IDX_URL] )
            {
                if( !params[0].contains( "notifications" )
                        && !params[READ_IDX_METHOD].equals( "HEAD" ))
                {
                    AWContainerApp.mSessionController.setCanSeeGateway(false);
                    //Monitor and Test the accessibility of the Server or Gateway,
                    //such as while they are down for maintenance, production is not accessible...
                    GatewayReachabilityController.getInstance().testGatewayReachability();
                }
            }
        }

        return result;
    }

    /**
     * Commands the start of the task execution. This is the primary method to start the task
     *
     */
    public void executeTask(String... params)
    {
        // Runs on the shared thread pool, so several requests can proceed in parallel instead of
        // queuing on the default serial executor.
        executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params );
    }

    /**
     * Called on the UI thread after the background operation is completed. If there is a callback
     * implemented, then provide the callback with a copy of the result of the operation.
     *
     * @param result
     */
    @Override
    protected void onPostExecute(HttpRequestResult result)
    {
        // if a callback interface is implemented, then call the callback
        if( mCallback != null && !isCancelled() )
        {
            // Runs on the UI thread and is skipped when the task was cancelled.
            mCallback.OnComplete( result );
        }
    }

    /**
     * Specifies the call back to provide a message to once operation is completed
     * @param callback Instance of a class implementing the callback mechanism
     */
    public void setCallback(HttpRequestCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Builder class used to create and manage an HttpRequestTask instance.
     */
    public static class Builder
    {
        private String mReqUrl;
        private String mReqMethod;
        private String mReqBody;
        private String mReqContentType;
        private String mReqOTAGToken;
        private String mReqTimeout;
        private String mReqNoHeaders;
        private String[] mReqHeaders;
        private HttpRequestCallback mCallback;
        private HttpRequestTask mRequest;

        public Builder()
        {
            // Each Builder owns one task. An AsyncTask executes only once, so buildAndExecute may
            // be called once per Builder.
            mRequest = new HttpRequestTask();
        }

        /**
         * Passing a task that has already been executed makes executeTask throw
         * IllegalStateException.
         */
        public Builder(HttpRequestTask asyncTask)
        {
            mRequest = asyncTask;
        }

        public HttpRequestTask buildAndExecute()
        {
            if( mCallback != null )
            {
                mRequest.setCallback( mCallback );
            }

            // "glom" all the arguments into a single collection so we can use the doInBackground()
            // method's array parameter.
            String[] args = new String[READ_IDX_HEADER_START + (( null != mReqHeaders ) ? mReqHeaders.length : 0)];
            args[READ_IDX_URL] = mReqUrl;
            args[READ_IDX_METHOD] = mReqMethod;
            args[READ_IDX_BODY] = mReqBody;
            args[READ_IDX_CONTENT_TYPE] = mReqContentType;
            args[READ_IDX_OTAG_TOKEN] = mReqOTAGToken;
            args[READ_IDX_TIMEOUT] = mReqTimeout;
            args[READ_IDX_NO_HEADERS] = mReqNoHeaders;
            if( null != mReqHeaders )
            {
                System.arraycopy( mReqHeaders, 0,  args, READ_IDX_HEADER_START, mReqHeaders.length );
            }
            mRequest.executeTask( args );

            return mRequest;
        }

        public Builder setUrl(String url)
        {
            mReqUrl = url;
            return this;
        }

        public Builder setMethod(String method)
        {
            mReqMethod = method;
            return this;
        }

        public Builder setBody(String body)
        {
            mReqBody = body;
            return this;
        }

        public Builder setContentType(String contentType)
        {
            mReqContentType = contentType;
            return this;
        }

        public Builder setOTAGToken(String otagToken)
        {
            mReqOTAGToken = otagToken;
            return this;
        }

        public Builder setTimeout(Long timeout)
        {
            // The timeout must be non-null, since toString is called on it directly.
            mReqTimeout = timeout.toString();
            return this;
        }

        public Builder setNoHeaders(String noHeaders)
        {
            mReqNoHeaders = noHeaders;
            return this;
        }

        public Builder setExtraHeaders(String[] headers)
        {
            mReqHeaders = headers;
            return this;
        }

        public Builder setCallback(HttpRequestCallback callback)
        {
            mCallback = callback;
            return this;
        }
    }

}
