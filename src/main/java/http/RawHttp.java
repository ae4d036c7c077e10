/*
 * Sends one hand-built HTTP/1.1 GET or POST over a new socket that is bound to a chosen local
 * address, and returns the reply as text. get and post both write the request line, Host and
 * Connection: close, then pass it to send, which connects, writes and reads until the server
 * closes or a read times out.
 */
package http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import okhttp3.RequestBody;
import okio.Buffer;

public final class RawHttp {
    /**
     * host serves both as the Host header and as the host to connect to. The request carries no
     * other headers than Connection: close.
     */
    public static String get(String ip, String host, int port, String path, long timeoutMs) throws IOException {
        String request = "GET " + path + " HTTP/1.1\r\n" +
                "Host: " + host + "\r\n" +
                "Connection: close\r\n\r\n";
        // The empty line after the last header shows up as the first "\n\n" in send's output. A
        // 204 reply has only its status line, so indexOf gives -1 and substring(0) returns that
        // line whole.
        String response = send(ip, host, port, request, timeoutMs);
        int start = response.indexOf("\n\n");
        return response.substring(start + 1);
    }

    static String post(String ip, String host, int port, String path, RequestBody body, long timeoutMs) throws IOException {
        Buffer buffer = new Buffer();
        // The body is copied into memory so it can be appended as UTF-8 text after the headers.
        body.writeTo(buffer);
        StringBuilder sb = new StringBuilder();
        sb.append("POST ");
        sb.append(path);
        sb.append(" HTTP/1.1\r\n");
        sb.append("Host: ");
        sb.append(host);
        sb.append("\r\n");
        sb.append("Connection: close\r\n");
        sb.append("Content-Length: ");
        sb.append(body.contentLength());
        sb.append("\r\n");
        // contentType() is null for a body without a media type; the NullPointerException is
        // caught and printed so the request is still built and sent.
        try {
            sb.append("Content-Type: ");
            sb.append(body.contentType().toString());
            sb.append("\r\n");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        sb.append("\r\n");
        sb.append(buffer.readUtf8());
        String request = sb.toString();
        return send(ip, host, port, request, timeoutMs);
    }

    private static String send(String ip, String host, int port, String request, long timeoutMs) throws IOException {
        try (Socket socket = new Socket()) {
            long startMs = System.currentTimeMillis();
            try {
                // Port 0 lets the system pick the local port, while ip sets the local address the
                // connection leaves from.
                socket.bind(new InetSocketAddress(ip, 0));
                socket.connect(new InetSocketAddress(host, port), (int) timeoutMs);
            } catch (IOException e) {
                e.printStackTrace();
                long finishMs = System.currentTimeMillis();
                if (finishMs - startMs > timeoutMs) {
                    throw new SocketTimeoutException("Socket bind timeout");
                }
                throw e;
            }
            // The answer is read to end of stream, which the server gives after Connection: close;
            // a server that sends nothing for timeoutMs fails the read instead.
            socket.setSoTimeout((int) timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line = br.readLine();
            if (line == null) {
                throw new IOException("Connection closed without a response");
            }
            sb.append(line);
            // A 204 reply has no body, so reading stops after the status line.
            if (!line.contains("204 ")) {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
            }
            return sb.toString();
        }
    }
}
