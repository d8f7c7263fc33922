/*
 * A single-use HTTP client. The caller first queues parameters, headers and file paths (and
 * optionally timeouts and an output stream), then calls Execute. Execute opens an
 * HttpURLConnection, writes a form or multipart body when there are parameters or files, and reads
 * the reply. The status code, reason message, response text, first value of each response header
 * and a timeout flag are kept in fields that the getters read after Execute returns.
 * MalformedURLException from building the URL propagates out of Execute, while I/O failures during
 * the exchange only set the timeout flag.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings({"unchecked", "JavadocReference"})
public class MRGSRestClient
{
    public enum RequestMethod
    {
        GET,
        POST,
        DELETE
    }

    // Each constant's toString is the MIME type that getBodyContentType sends as Content-Type.
    public enum POSTType
    {
        PLAIN
        {
            public String toString()
            {
                return "text/plain";
            }
        },
        FORM
        {
            public String toString()
            {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART
        {
            public String toString()
            {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    private final String url;

    private final List<MRGSPair<String, String>> params = new ArrayList<MRGSPair<String, String>>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<MRGSPair<String, String>>();
    // Multipart file parts: first is the form field name, second is a filesystem path read when
    // the body is written.
    private final List<MRGSPair<String, String>> files = new ArrayList<MRGSPair<String, String>>();

    // When present, the response body is copied here instead of being stored in response.
    private Optional<OutputStream> outputStream = Optional.empty();

    private int responseCode;
    private String message;

    // Receives the first value of each named response header; performRequest sets it to null after
    // an unexpected Throwable.
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<MRGSPair<String, String>>();

    private String response;

    // Set by performRequest on any IOException, including a missing response code, not only on
    // socket timeouts.
    private boolean timeout;
    // Both timeouts are in milliseconds and are applied when a connection is opened, so setters
    // must be called before Execute.
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;

    private Optional<SSLSocketFactory> sslFactory = Optional.empty();

    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";
    // Fixed for the lifetime of this client, for example mrgsclient-1700000000000. It must match
    // between the Content-Type header and each part delimiter.
    private final String boundary;

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    public MRGSRestClient(String url)
    {
        this.url = url;
        boundary = "mrgsclient-" + System.currentTimeMillis();
    }

    public MRGSRestClient(String url, SSLSocketFactory sslFactory)
    {
        this.url = url;
        this.sslFactory = Optional.of(sslFactory);
        boundary = "mrgsclient-" + System.currentTimeMillis();
    }

    // Does nothing when there are no params and no files, so bodyless requests never open an
    // output stream. For PLAIN the stream is opened and closed with no bytes written. Write errors
    // are logged here and not rethrown, so performRequest still goes on to read a response code.
    private void addBodyIfExists(HttpURLConnection connection, POSTType postType)
    {

        if (params.size() > 0 || files.size() > 0)
        {

            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(postType));

            DataOutputStream request = null;

            try
            {

                request = new DataOutputStream(connection.getOutputStream());

                switch (postType)
                {
                    case FORM:
                        addFormBody(request);
                        break;
                    case MULTIPART:
                        addMultipartBody(request);
                        break;
                }
            }
            catch (IOException e)
            {
                MRGSLog.error("Error adding POST body", e);
            }
            finally
            {
                if (request != null)
                {
                    try
                    {
                        request.flush();
                        request.close();
                    }
                    catch (IOException e)
                    {
                        MRGSLog.error(e);
                    }
                }
            }

        }
    }

    // Joins params in insertion order as name=value separated by &; for example, (a,1),(b,2) gives
    // a=1&b=2. Names and values are written as given, without URL encoding. writeBytes keeps only
    // the low byte of each char.
    private void addFormBody(DataOutputStream request) throws IOException
    {

            for (final Iterator<MRGSPair<String, String>> it = params.iterator(); it.hasNext();)
            {

                MRGSPair<String, String> pair = it.next();

                request.writeBytes(pair.first);
                request.writeBytes("=");
                request.writeBytes(pair.second);

                if (it.hasNext())
                {
                    request.writeBytes("&");
                }
            }

    }

    // Text parts come before file parts, and the closing delimiter adds a trailing -- after the
    // boundary.
    private void addMultipartBody(DataOutputStream request) throws IOException
    {

        writeMultipartText(request);

        writeMultipartFiles(request);

        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
    }

    // readLine drops line terminators, so a multi-line body comes back joined without separators
    // and then trimmed. If a read fails, the error is logged and the text read so far is returned.
    private static String convertStreamToString(InputStream is)
    {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            Log.e("MRGService", e.getMessage(), e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        return sb.toString().trim();

    }

    private HttpURLConnection createConnection(URL url) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the JVM-wide redirect default onto this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private String getBodyContentType(POSTType postType)
    {
        if ( postType == POSTType.MULTIPART )
        {
            return postType.toString() + ";boundary="+boundary;
        }
        else
        {
            return postType.toString();
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException
    {
        HttpURLConnection connection = createConnection(url);

        connection.setConnectTimeout(timeoutConnection);
        connection.setReadTimeout(timeoutSocket);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // The custom factory is used only for https URLs. The https check also makes the cast to
        // HttpsURLConnection valid.
        if ("https".equals( url.getProtocol() ) && sslFactory.isPresent()) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory.get());
        }

        return connection;
    }

    private void performDELETE(RequestMethod requestMethod) throws IOException
    {
        URL _url = new URL(url);
        HttpURLConnection connection = openConnection(_url);
        connection.setRequestMethod(requestMethod.toString());

        // The PLAIN type means any queued params or files are announced but no body bytes are
        // written.
        performRequest(connection, POSTType.PLAIN);
    }

    private void performGET(RequestMethod requestMethod) throws IOException
    {
        URL _url = new URL(url);
        HttpURLConnection connection = openConnection(_url);
        connection.setRequestMethod(requestMethod.toString());

        performRequest(connection, POSTType.PLAIN);
    }

    private void performPOST(RequestMethod requestMethod, POSTType postType) throws UnsupportedEncodingException, MalformedURLException, IOException
    {
        URL _url = new URL(url);
        HttpURLConnection connection = openConnection(_url);
        connection.setRequestMethod(requestMethod.toString());

        performRequest(connection, postType);
    }

    // Request headers are added before the body is written, because once the output stream is
    // opened the connection is established and can no longer take request properties.
    private void performRequest(HttpURLConnection connection, POSTType postType)
    {

        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());

        for (MRGSPair<String, String> header : headers)
        {
            connection.addRequestProperty(header.first, header.second);
        }

        InputStream inputStream = null;

        try
        {

            addBodyIfExists(connection, postType);

            // A -1 code means the reply was not valid HTTP. It is turned into an IOException so
            // that it takes the same path as other I/O failures.
            responseCode = connection.getResponseCode();

            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            message = connection.getResponseMessage();

            // Only a 200 reply is read. For any other code, response keeps its earlier value,
            // which is null on a fresh client.
            if (responseCode == 200)
            {
                // HTTP is alive
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                inputStream = connection.getInputStream();
            }

            if (inputStream != null)
            {

                if (outputStream.isPresent()) {

                    MRGSStreamUtils.copy(inputStream, outputStream.get());

                } else {

                    response = convertStreamToString(inputStream);
                }
            }
            // The null-keyed entry (the status line) is skipped, and only the first value of a
            // repeated header is kept.
            for (final Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
            {
                if (entry.getKey() != null)
                {
                    MRGSPair<String, String> header = new MRGSPair<String, String>(entry.getKey(), entry.getValue().get(0));
                    responseHeaders.add(header);
                }
            }

        }
        catch (SocketTimeoutException e)
        {
            timeout = true;
        }
        catch (IOException e)
        {
            timeout = true;
        }
        catch (Throwable e)
        {
            MRGSLog.error(e.getMessage(), e);
            response = null;
            responseHeaders = null;
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                connection.disconnect();
            }
            catch (Exception e)
            {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private void writeMultipartFiles(DataOutputStream request) throws IOException
    {

        for (final Iterator<MRGSPair<String, String>> it = files.iterator(); it.hasNext();)
        {

            MRGSPair<String, String> pair = it.next();

            String name = pair.first;
            File file = new File(pair.second);

            // A missing file throws FileNotFoundException, which ends the body write and is logged
            // in addBodyIfExists.
            BufferedInputStream fileFIs = new BufferedInputStream(new FileInputStream(file));

            request.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename in the part header is only the last path component; for example,
            // /data/x/log.txt is sent as log.txt.
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + lineEnd);
            request.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            request.writeBytes(lineEnd);

            // Write the file
            MRGSStreamUtils.copy(fileFIs, request);

            request.writeBytes(lineEnd);

            fileFIs.close();

        }

    }

    private void writeMultipartText(DataOutputStream request) throws IOException
    {

        for (final Iterator<MRGSPair<String, String>> it = params.iterator(); it.hasNext();)
        {

            MRGSPair<String, String> pair = it.next();

            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"" + pair.first + "\"" + lineEnd);

            request.writeBytes(lineEnd);
            // The value is written as utf-8, as the content type declares, followed by CRLF before
            // the next boundary.
            request.write((pair.second + lineEnd).getBytes("UTF-8"));
        }
    }

    // value is a filesystem path, not file contents.
    public void AddFile(String name, String value)
    {
        files.add(new MRGSPair<String, String>(name, value));
    }

    public void AddHeader(final String name, final String value)
    {
        headers.add(new MRGSPair<String, String>(name, value));
    }

    public void AddParam(final String name, final String value)
    {
        params.add(new MRGSPair<String, String>(name, value));
    }

    public void Execute(final RequestMethod requestMethod) throws IOException
    {
        switch (requestMethod)
        {
            case GET:
                performGET(requestMethod);
                break;
            case POST:
                // This overload always sends a POST as multipart/form-data.
                performPOST(requestMethod, POSTType.MULTIPART);
                break;
            case DELETE:
                performDELETE(requestMethod);
                break;
        }

    }

    public void Execute(final RequestMethod requestMethod, POSTType postType) throws IOException
    {
        switch (requestMethod)
        {
            case GET:
                performGET(requestMethod);
                break;
            case POST:
                performPOST(requestMethod, postType);
                break;
            case DELETE:
                performDELETE(requestMethod);
                break;
        }

    }

    // Returns the HTTP reason phrase for the last reply whatever its code; it stays null if no
    // reply was read.
    public String getErrorMessage()
    {
        return message;
    }

    public String getResponse()
    {
        return response;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public boolean isTimeout()
    {
        return timeout;
    }

    public void setConnectionTimeout(int millisecs)
    {
        timeoutConnection = millisecs;
    }

    // Set this before Execute. The body of a 200 reply then goes to this stream and getResponse is
    // not filled by that call.
    public void setOutputStream(OutputStream os) {

        outputStream = Optional.of(os);
    }

    public void setSocketTimeout(int millisecs)
    {
        timeoutSocket = millisecs;
    }

}
