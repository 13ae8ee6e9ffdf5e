/*
 * Owns one shared Apache HttpClient through which every request class sends its HttpUriRequest via
 * makeRequest. makeRequest checks connectivity, executes the request, passes the response to a
 * ResponseHandler, and always drains the entity. Interceptors on the client ask for gzip, unwrap
 * gzip bodies, and, while wire tracing is on, append each request and response to a file in the
 * app's files directory. The two logger interceptors share mLogFile and mSessionBuffer with
 * setWireTracing and closeLogFile. Those streams must be open before the loggers are switched on,
 * and the loggers must be off before the streams close.
 */
package com.adobe.revel.oz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import android.util.Log;

import com.adobe.revel.importer.R;
import com.adobe.revel.importer.WichiCamApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.entity.EntitySerializer;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpRequestWriter;
import org.apache.http.impl.io.HttpResponseWriter;
import org.apache.http.io.HttpTransportMetrics;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Singleton class to make the raw HTTP requests, using the Apache Client
 */
public class HttpRequestManager {

    private final static String TAG = "HttpRequestManager";

    private final static String WIRE_TRACE_FILE_NAME = "wire_trace.txt";
    private final static String USER_AGENT = "Revel-Importer";
    /**
     * Read only by getUserAgent, which runs once in the constructor, so it has to be set before
     * the first getInstance; if it is still null, the agent contains "null".
     */
    public static String mAppVersion;

    private final static String ACCEPT_ENCODING = "Accept-Encoding";
    private final static String GZIP = "gzip";

    /**
     * Used for the connectivity check and for the no-network error text.
     */
    private final Context mAppContext;

    private final DefaultHttpClient mClient;

    private final RequestLogger mRequestLogger;

    private final ResponseLogger mResponseLogger;

    private OutputStream mLogFile;

    private SessionOutputBuffer mSessionBuffer;

    private final HttpParams mParams;

    private final static byte[] CRLF = {
            13, 10
    };

    /**
     * Written between trace entries, each time wrapped in CRLF.
     */
    private final static byte[] SEPARATOR = "***********************".getBytes();

    /**
     * Milliseconds, applied both to connecting and to waiting for socket data.
     */
    private final static int TIME_OUT = 60000;

    /**
     * Interceptors run in the order they are added: the gzip ones come before the loggers. So the
     * traced request already carries Accept-Encoding, and the traced response body is already
     * decompressed.
     */
    private HttpRequestManager() {
        mAppContext = WichiCamApp.getInstance();

        mParams = new BasicHttpParams();

        HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mParams, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(mParams, getUserAgent());
        HttpConnectionParams.setConnectionTimeout(mParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(mParams, TIME_OUT);

        // Only http and https on their default ports 80 and 443 are registered; other schemes have
        // no socket factory.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // http scheme
        schemeRegistry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory
                .getSocketFactory(), 80));
        // https scheme
        schemeRegistry.register(new Scheme(HTTPS_SCHEME, SSLSocketFactory
                .getSocketFactory(), 443));

        // A thread-safe pool lets the one singleton client serve requests from several threads at
        // once.
        ClientConnectionManager connection = new ThreadSafeClientConnManager(
                mParams, schemeRegistry);
        mClient = new DefaultHttpClient(connection, mParams);

        // compression support
        mClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                // Add header to accept gzip content
                if (!request.containsHeader(ACCEPT_ENCODING)) {
                    // A caller that set its own Accept-Encoding keeps it unchanged.
                    request.addHeader(ACCEPT_ENCODING, GZIP);
                }
            }
        });

        mClient.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) {
                // Inflate any responses compressed with gzip
                final HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }
                final Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    // Content-Encoding may list several codecs; the entity is wrapped at the first
                    // gzip match and the return prevents a second wrap.
                    HeaderElement[] codecs = encoding.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase(GZIP)) {
                            response.setEntity(new GzipDecompressingEntity(
                                    response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });

        // These are added after the compression interceptors on purpose; see the constructor note.
        mRequestLogger = new RequestLogger();
        mClient.addRequestInterceptor(mRequestLogger);

        mResponseLogger = new ResponseLogger();
        mClient.addResponseInterceptor(mResponseLogger);

    }

    /**
     * Yields "Revel-Importer(<mAppVersion>;<model>;Android OS;<release>)" with no space before the
     * parenthesis, for example "Revel-Importer(2.1;X;Android OS;4.0)".
     */
    public String getUserAgent() {
        StringBuffer userAgent = new StringBuffer();
        userAgent.append(USER_AGENT);
        userAgent.append("(");
        userAgent.append(mAppVersion).append(";");
        userAgent.append(Build.MODEL).append(";");
        userAgent.append("Android OS").append(";");
        userAgent.append(Build.VERSION.RELEASE);
        userAgent.append(")");
        return userAgent.toString();
    }

    /**
     * Singleton instance holder
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, so the manager is built
         * lazily and only once, with the JVM's class-initialisation locking.
         */
        private static final HttpRequestManager sInstance = new HttpRequestManager();
    }

    // Gets the instance of the http manager
    public static HttpRequestManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Requests run directly on this client still pass through all interceptors, but they skip
     * makeRequest's network check and entity draining.
     */
    public HttpClient getHttpClient() {
        return mClient;
    }

    /**
     * BasicResponseHandler returns the body as a string and throws HttpResponseException for
     * status 300 and above; that exception is a ClientProtocolException, so it arrives as
     * HttpError.
     */
    public String makeRequest(final HttpUriRequest request) throws OzException {
        BasicResponseHandler handler = new BasicResponseHandler();
        return makeRequest(request, handler);
    }

    /**
     * The handler decides the result type and how a status is treated. This method only adds the
     * connectivity check, releases the connection afterwards, and maps client exceptions to
     * OzException.
     */
    public <T> T makeRequest(final HttpUriRequest request,
            final ResponseHandler<? extends T> handler) throws OzException {
        // Fails fast, before any socket is opened, with the localised network_unavailable message.
        if (!isNetworkAvailable(mAppContext)) {
            throw new OzException(OzException.Error.NoNetworkError,
                    mAppContext.getString(R.string.network_unavailable));
        }
        T response = null;
        try {
            // MUST have everything ready before calling execute
            HttpResponse httpResponse = mClient.execute(request);
            try {
                // Anything the handler throws still passes through the finally below before
                // reaching the catches.
                response = handler.handleResponse(httpResponse);
            } finally {
                // Releases the connection to the pool even when the handler left the body unread.
                EntityUtils.consume(httpResponse.getEntity());
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so this catch must stay first
            // or protocol errors would be reported as IOError.
            throw new OzException(OzException.Error.HttpError, e.getMessage(), e);
        } catch (IOException e) {
            throw new OzException(OzException.Error.IOError, e.getMessage(), e);
        }
        return response;
    }

    /**
     * Checks for network availability
     * 
     * @param context The current context
     * @return true if network is available, false otherwise
     */
    public static boolean isNetworkAvailable(final Context context) {
        // Counts as unavailable when there is no connectivity service or no active network;
        // otherwise NetworkInfo.isAvailable decides.
        boolean networkAvailable = false;
        // Get the connectivity manager
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            // Get network information
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // Check availability
            if (info != null) {
                networkAvailable = info.isAvailable();
            }
        }
        return networkAvailable;
    }

    /**
     * Returns true only when tracing was newly switched on; turning it off always returns false,
     * as does a trace file that cannot be created or opened.
     */
    public boolean setWireTracing(final boolean trace) {
        boolean traceSet = false;
        RequestLogger requestLogger = mRequestLogger;
        ResponseLogger responseLogger = mResponseLogger;
        try {
            if (trace) {
                File f = getTraceFile();
                if (f != null) {
                    // FileOutputStream truncates any earlier trace, so each enable starts a fresh
                    // file; a trace still running is stopped and closed first.
                    setWireTracing(false);
                    // Buffered with 8 KB, but each logger flushes after every entry, so the file
                    // stays current.
                    mLogFile = new BufferedOutputStream(new FileOutputStream(f),
                            8 * 1024);
                    // The session buffer has to exist before the loggers are enabled, because
                    // their writers capture mSessionBuffer when they are switched on.
                    mSessionBuffer = new WireTraceSessionOutputBuffer(mLogFile);
                    requestLogger.setWireTracing(true);
                    responseLogger.setWireTracing(true);
                    traceSet = true;
                }
            } else {
                // Loggers are stopped before the file is closed so no interceptor writes to a
                // closed stream; stopping one waits for the request or response it is logging.
                requestLogger.setWireTracing(false);
                responseLogger.setWireTracing(false);
                closeLogFile();
            }
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Couldn't find trace file: " + fnfe.getMessage());
            fnfe.printStackTrace();
        }
        return traceSet;
    }

    /**
     * Returns null when the files directory is unavailable or the file neither exists nor can be
     * created; callers treat null as "no tracing".
     */
    private static File getTraceFile() {
        File f = null;
        File filesDir = WichiCamApp.getInstance().getFilesDir();
        if (filesDir != null) {
            f = new File(filesDir, WIRE_TRACE_FILE_NAME);
            boolean canWrite = f.exists();
            if (!canWrite) {
                try {
                    canWrite = f.createNewFile();
                } catch (IOException e) {
                    // dont care, could not create the file.
                }
            }
            if (!canWrite) {
                f = null;
            }
        }
        return f;
    }

    @Override
    protected void finalize() {
        // Closes a trace file still open when the manager is collected.
        closeLogFile();
    }

    /**
     * The session buffer is flushed before the underlying stream is closed. Both fields are nulled
     * afterwards, so a second call does nothing.
     */
    private void closeLogFile() {
        if (mLogFile != null) {
            try {
                if (mSessionBuffer != null) {
                    mSessionBuffer.flush();
                    mSessionBuffer = null;
                }
                mLogFile.close();
                mLogFile = null;
            } catch (IOException e) {
                Log.e(TAG, "Error closing log file: " + e.getMessage());
            }
        }
    }

    /**
     * Writes each outgoing request's date, request line, headers and body to the trace. Its
     * methods share the logger's lock, so switching it off waits for any request being written.
     */
    class RequestLogger implements HttpRequestInterceptor {
        private HttpRequestWriter mRequestWriter;

        private EntitySerializer mEntitySerializer;

        private boolean mTracing = false;

        public synchronized void setWireTracing(final boolean trace) {
            if (trace) {
                HttpParams params = mParams;
                // Bound to the mSessionBuffer current at this moment; re-enabling after a new file
                // is opened builds a fresh writer on the new buffer.
                mRequestWriter = new HttpRequestWriter(mSessionBuffer, null,
                        params);
                mEntitySerializer = new EntitySerializer(
                        new StrictContentLengthStrategy());
                mTracing = true;
            } else {
                mRequestWriter = null;
                mEntitySerializer = null;
                mTracing = false;
            }
        }

        public synchronized void process(final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {
            if (mTracing) {
                long now = System.currentTimeMillis();
                Date nows = new Date(now);
                mLogFile.write(nows.toString().getBytes());
                mLogFile.write(CRLF);
                // Writes the request line and headers through the session buffer, each line ending
                // in CRLF.
                mRequestWriter.write(request);
                if (request instanceof HttpEntityEnclosingRequest) {
                    HttpEntity entity = ((HttpEntityEnclosingRequest) request)
                            .getEntity();
                    if (entity != null) {
                        // FileEntity bodies are replaced by a fixed marker rather than copying the
                        // file into the trace.
                        if (entity instanceof FileEntity) {
                            mLogFile.write("< file data here>".getBytes());
                        } else {
                            // Other bodies are streamed into the trace through the same session
                            // buffer, using the request's own length or chunking headers.
                            mEntitySerializer.serialize(mSessionBuffer,
                                    request, entity);
                        }
                    }
                }
                mLogFile.write(CRLF);
                mLogFile.write(SEPARATOR);
                mLogFile.write(CRLF);
                mLogFile.flush();
            }
        }
    }

    /**
     * Writes each response's date, status line, headers and text body to the trace, under the same
     * lock rule as RequestLogger.
     */
    class ResponseLogger implements HttpResponseInterceptor {
        private HttpResponseWriter mResponseWriter;

        private boolean mTracing = false;

        public synchronized void setWireTracing(final boolean trace) {
            if (trace) {
                HttpParams params = mParams;
                mResponseWriter = new HttpResponseWriter(mSessionBuffer, null,
                        params);
                mTracing = true;
            } else {
                mResponseWriter = null;
                mTracing = false;
            }
        }

        public synchronized void process(final HttpResponse response, final HttpContext context)
                throws HttpException, IOException {
            if (mTracing) {
                long now = System.currentTimeMillis();
                Date nows = new Date(now);
                mLogFile.write(nows.toString().getBytes());
                mLogFile.write(CRLF);
                // Writes the status line and headers; the body is handled separately below.
                mResponseWriter.write(response);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header type = entity.getContentType();
                    // Bodies with no Content-Type, or one starting with "image", are not read, so
                    // the handler still gets the original stream.
                    if (type != null
                            && !type.getValue().startsWith("image")) {
                        // With no charset in the Content-Type, this is null and
                        // EntityUtils.toString falls back to ISO-8859-1; the same charset is used
                        // again for the copy.
                        String charSet = EntityUtils.getContentCharSet(entity);
                        String data = EntityUtils.toString(entity, charSet);
                        mLogFile.write(data.getBytes());
                        // the body was consumed, so hand back a copy
                        StringEntity copy = new StringEntity(data, charSet);
                        response.setEntity(copy);
                    }
                }
                mLogFile.write(CRLF);
                mLogFile.write(SEPARATOR);
                mLogFile.write(CRLF);
                mLogFile.flush();
            }
        }
    }

    /**
     * SessionOutputBuffer that writes straight through to an output stream,
     * used for the wire trace.
     */
    class WireTraceSessionOutputBuffer implements SessionOutputBuffer {
        /**
         * Passes every write straight to mOut with no buffering of its own; flushing and closing
         * belong to mLogFile's owner.
         */
        private final OutputStream mOut;

        WireTraceSessionOutputBuffer(final OutputStream out) {
            if (out == null)
                throw new IllegalArgumentException(
                        "OutputStream may not be null");
            mOut = out;
        }

        public void flush() throws IOException {
            mOut.flush();
        }

        public HttpTransportMetrics getMetrics() {
            // No transport metrics are kept for the trace.
            return null;
        }

        public void write(final byte[] b) throws IOException {
            mOut.write(b);
        }

        public void write(final int b) throws IOException {
            mOut.write(b);
        }

        public void write(final byte[] b, int off, int len) throws IOException {
            mOut.write(b, off, len);
        }

        public void writeLine(final String s) throws IOException {
            // Uses the platform default charset for the bytes, then ends the line with CRLF as the
            // HTTP writers expect.
            mOut.write(s.getBytes());
            mOut.write(CRLF);
        }

        public void writeLine(final CharArrayBuffer s) throws IOException {
            // A null buffer writes nothing, not even the line ending.
            if (s != null) {
                writeLine(s.toString());
            }
        }

    }

    /**
     * entity decompressor for gzip encoded responses
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        /**
         * Installed by the response interceptor when Content-Encoding lists gzip; headers and
         * other metadata still come from the wrapped entity.
         */
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);

        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            // Each call wraps a new stream from the wrapped entity. GZIPInputStream reads the gzip
            // header at construction, so a body that is not gzip fails here with an IOException.
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }

    /**
     * Scheme names registered in the constructor's SchemeRegistry.
     */
    private static final String HTTP_SCHEME = "http";

    private static final String HTTPS_SCHEME = "https";
}
