// Stand-in for net.fs.client.FSClient, the client of an outside TCP-over-UDP accelerator (a
// customised build that is not to be had). Here the loopback listener forwards each connection
// over plain TCP; the UDP port is not used. The system property ktv.host.map maps server hosts to
// other addresses, e.g. -Dktv.host.map=ktv-server.example=127.0.0.1 or
// ktv-server.example=127.0.0.1:18080 (also replacing the TCP port); entries are comma-separated.
package net.fs.client;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FSClient {
    private static final String TAG = "FSClient";
    public static int localport_start = 20000;
    static final HashMap<String, Integer> clients = new HashMap<String, Integer>();

    /**
     * The host mapping is read at each connection.
     * Opens a loopback listener on the first free port from localport_start on and forwards each
     * connection to host:tcpPort. Returns the local port, the same one again for the same
     * arguments, or -1 if no port could be opened. Does no network I/O on the calling thread.
     */
    public static synchronized int getStandaloneAccelClient(final String host, int udpPort, final int tcpPort) {
        String key = host + ":" + udpPort + ":" + tcpPort;
        Integer known = clients.get(key);
        if (known != null)
            return known;
        ServerSocket ss = null;
        for (int port = localport_start; ss == null && port < localport_start + 100; port++) {
            try {
                ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                // in use, try the next
            }
        }
        if (ss == null)
            return -1;
        final ServerSocket server = ss;
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket in = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                forward(in, map(host, tcpPort));
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.w(TAG, "accept stopped: " + e.getLocalizedMessage());
                }
            }
        });
        Log.d(TAG, "127.0.0.1:" + ss.getLocalPort() + " -> " + host + ":" + tcpPort);
        clients.put(key, ss.getLocalPort());
        return ss.getLocalPort();
    }

    static InetSocketAddress map(String host, int port) {
        for (String e : System.getProperty("ktv.host.map", "").split(",")) {
            int eq = e.indexOf('=');
            if (eq > 0 && e.substring(0, eq).trim().equalsIgnoreCase(host)) {
                String to = e.substring(eq + 1).trim();
                int c = to.lastIndexOf(':');
                if (c > 0)
                    return InetSocketAddress.createUnresolved(to.substring(0, c), Integer.parseInt(to.substring(c + 1)));
                return InetSocketAddress.createUnresolved(to, port);
            }
        }
        return InetSocketAddress.createUnresolved(host, port);
    }

    static void forward(Socket in, InetSocketAddress target) {
        try {
            Socket out = new Socket(target.getHostString(), target.getPort());
            AtomicInteger open = new AtomicInteger(2);
            pump(in, out, open);
            pump(out, in, open);
        } catch (IOException e) {
            Log.w(TAG, "connect " + target + " failed: " + e.getLocalizedMessage());
            close(in);
        }
    }

    /** Copies from -> to; when both directions of a pair are done, closes both sockets. */
    static void pump(final Socket from, final Socket to, final AtomicInteger open) {
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[16 * 1024];
                try {
                    InputStream is = from.getInputStream();
                    OutputStream os = to.getOutputStream();
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        os.flush();
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    close(from);
                    close(to);
                }
                if (open.decrementAndGet() == 0) {
                    close(from);
                    close(to);
                }
            }
        });
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        t.start();
    }
}
