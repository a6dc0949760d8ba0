package com.torbedex.linktoclouddrive;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The web server behind a shared link: serves one file's bytes at every path, with the length
 * header spelled "content-Length" as the app looks it up, or without it when withLength is off. A gated server holds back the second
 * half of each answer until release(), so that an upload can be seen running.
 */
final class LinkServer implements Closeable {
    final byte[] content = new byte[600 * 1024];
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final CountDownLatch gate;
    boolean withLength = true;

    LinkServer(boolean gated) throws IOException {
        new Random(7).nextBytes(content);
        gate = new CountDownLatch(gated ? 1 : 0);
        daemon(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    daemon(() -> serve(connection));
                }
            } catch (IOException closed) {
            }
        });
    }

    String url(String name) {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/files/" + name;
    }

    void release() {
        gate.countDown();
    }

    private void serve(Socket connection) {
        try (connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), ISO_8859_1));
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\n" + (withLength ? "content-Length: " + content.length + "\r\n" : "") + "Content-Type: application/pdf\r\n"
                    + "Connection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(content, 0, content.length / 2);
            out.flush();
            gate.await();
            out.write(content, content.length / 2, content.length - content.length / 2);
        } catch (IOException | InterruptedException gone) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        release();
        socket.close();
    }
}
