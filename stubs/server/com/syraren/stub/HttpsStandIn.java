/*
 * Part of the stand-in for the identity server: a plain HTTPS/1.1 server on 127.0.0.1, one
 * request per connection, with the committed key pair for localhost (stubs/server/localhost.p12).
 * It writes header names as given ("Content-Type"), which the SDK looks up case-sensitively.
 */
package com.syraren.stub;

import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

abstract class HttpsStandIn
{
    static final String KEY_STORE = "stubs/server/localhost.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final ServerSocket mSocket;

    /** One HTTP request: method, target, headers by lower-case name, body. */
    static class Request
    {
        final String method;
        final URI uri;
        final Map<String, String> headers;
        final byte[] body;

        Request(String method, URI uri, Map<String, String> headers, byte[] body)
        {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        String header(String name)
        {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String text()
        {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The query parameter's decoded value, or null. */
        String query(String name)
        {
            String query = uri.getRawQuery();
            if (query != null)
                for (String pair : query.split("&"))
                    if (pair.startsWith(name + "="))
                        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            return null;
        }

        /** The parts of a multipart/form-data body by their names. */
        Map<String, byte[]> parts()
        {
            Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(header("Content-Type")));
            if (!m.find())
                return parts;
            byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0)
            {
                int start = at + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0 || headerEnd > next)
                    break;
                Matcher name = Pattern.compile("name=\"([^\"]*)\"")
                        .matcher(new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1));
                if (name.find())
                    parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
                at = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from)
        {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++)
            {
                for (int j = 0; j < pattern.length; j++)
                    if (data[i + j] != pattern[j])
                        continue outer;
                return i;
            }
            return -1;
        }
    }

    /** One HTTP response: status, content type and body. */
    static class Response
    {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body)
        {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(int status, JsonElement body)
        {
            return new Response(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response html(int status, String body)
        {
            return new Response(status, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    HttpsStandIn(int port) throws IOException
    {
        try
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE))
            {
                keys.load(in, KEY_STORE_PASSWORD);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            mSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IOException("cannot load " + KEY_STORE, e);
        }
        Thread acceptor = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                accept();
            }
        }, "identity-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    abstract Response handle(Request request);

    public int getPort()
    {
        return mSocket.getLocalPort();
    }

    public void stop() throws IOException
    {
        mSocket.close();
    }

    private void accept()
    {
        while (!mSocket.isClosed())
        {
            try
            {
                final Socket socket = mSocket.accept();
                Thread worker = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        serve(socket);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException closed)
            {
                return;
            }
        }
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
            {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String length = headers.get("content-length");
            // A body is read only by its Content-Length; a chunked body, which HTTP/1.1 servers
            // must accept, is not read here.
            byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            Response response = handle(new Request(requestLine[0], URI.create(requestLine[1]), headers, body));
            OutputStream out = s.getOutputStream();
            // Every status below 400 goes out as "OK" and any other as "Error", not with the
            // standard reason phrase for its code.
            out.write(String.format("HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                    response.status, response.status < 400 ? "OK" : "Error", response.type, response.body.length)
                    .getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(requestLine[0]))
                out.write(response.body);
            out.flush();
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println("identity server: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c == -1)
                throw new IOException("connection closed");
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
