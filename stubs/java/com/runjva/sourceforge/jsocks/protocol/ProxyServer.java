// Stand-in for jsocks' ProxyServer (com.runjva.sourceforge.jsocks); no package registry serves
// it. A small SOCKS5 server (no auth, CONNECT only) reaching targets through an HTTP proxy.
package com.runjva.sourceforge.jsocks.protocol;

import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer {
    private final IdentAuthenticator auth;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private String proxyHost, credentials;
    private int proxyPort;
    private ServerSocket server;
    private boolean stopped;

    public ProxyServer(IdentAuthenticator auth) {
        this.auth = auth;
    }

    /** credentials are "user:pass", sent as Basic Proxy-Authorization. */
    public void setHttpProxy(String host, int port, String credentials) {
        proxyHost = host;
        proxyPort = port;
        this.credentials = credentials;
    }

    /** Serves clients on the port until stop(); throws if the port cannot be bound. */
    public void start(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port);
        synchronized (this) {
            server = ss;
            if (stopped) ss.close();
        }
        try {
            while (true) {
                Socket client = ss.accept();
                open.add(client);
                spawn(() -> serve(client));
            }
        } catch (IOException e) {
            synchronized (this) {
                if (!stopped) throw e;
            }
        } finally {
            ss.close();
        }
    }

    /** Closes the server socket and all client connections, so start returns. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            close(server);
        }
        open.forEach(ProxyServer::close);
    }

    private void serve(Socket client) {
        Socket up = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (auth == null || !auth.admits(client.getInetAddress())) return;
            // Only SOCKS version 5 is served; a SOCKS4 greeting, which jsocks' ProxyServer also
            // accepts, gets the connection closed with no reply.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = new String(methods, StandardCharsets.ISO_8859_1).indexOf(0) >= 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) return;
            int ver = in.readUnsignedByte(), cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            int len = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? in.readUnsignedByte() : 0;
            byte[] addr = new byte[len];
            in.readFully(addr);
            String host = type == 3 ? new String(addr, StandardCharsets.ISO_8859_1)
                    : InetAddress.getByAddress(addr).getHostAddress();
            String target = (type == 4 ? "[" + host + "]" : host) + ":" + in.readUnsignedShort();
            // BIND and UDP ASSOCIATE, which jsocks serves, get reply 7 (command not supported)
            // here, as does any request whose version byte is not 5.
            if (ver != 5 || cmd != 1) {
                reply(out, 7);
                return;
            }
            up = new Socket(proxyHost, proxyPort);
            open.add(up);
            String basic = Base64.getEncoder()
                    .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                    + "\r\nProxy-Authorization: Basic " + basic + "\r\n\r\n";
            up.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream upIn = up.getInputStream();
            String[] status = readLine(upIn).split(" ");
            while (!readLine(upIn).isEmpty()) {
                // Skip the proxy's headers.
            }
            boolean ok = status.length > 1 && status[1].matches("2\\d\\d");
            reply(out, ok ? 0 : 1);
            if (!ok) return;
            Socket upstream = up;
            spawn(() -> relay(in, upstream, client));
            relay(upIn, client, upstream);
        } catch (IOException | RuntimeException e) {
            // Bad request, or either side went away: close both below.
        } finally {
            close(up);
            close(client);
            open.remove(client);
            if (up != null) open.remove(up);
        }
    }

    /** Copies bytes into `to` until either side closes, then closes both. */
    private static void relay(InputStream from, Socket to, Socket other) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = from.read(buf)) >= 0; ) to.getOutputStream().write(buf, 0, n);
        } catch (IOException ignored) {
            // Closed below.
        } finally {
            close(to);
            close(other);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /** Reads one line byte by byte, so no relayed data is buffered away. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new EOFException();
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "socks");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // Nothing to do.
        }
    }
}
