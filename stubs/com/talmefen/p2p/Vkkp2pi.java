// Stand-in for com.talmefen.p2p.Vkkp2pi, the JNI face of the native vkkp2p P2P engine (not to be
// had). Instead of fetching through peers, its loopback HTTP endpoint answers each URL form that
// P2PManager builds (/playlist/play.m3u8, /playlist/play2a/p.m3u8, /vttv/down.*) with a 302 to
// the original url= parameter; /playlist/play.m3u8?k=... redirects to the URL saved in
// <cache_path>/playlist.def (cache_path from the [cache] section of the config file).
package com.talmefen.p2p;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class Vkkp2pi {
    private static final String TAG = "vkkp2p";
    static HttpServer server;
    static String cachePath;

    /** Starts the engine with its data folder and config file; returns its HTTP port, or -1. */
    public static synchronized int init(String dataDir, String configPath) {
        if (server != null)
            return server.getAddress().getPort();
        cachePath = null;
        try {
            for (String line : Files.readAllLines(new File(configPath).toPath())) {
                if (line.trim().startsWith("cache_path="))
                    cachePath = line.trim().substring("cache_path=".length());
            }
        } catch (Exception e) {
            Log.w(TAG, "read config " + configPath + ": " + e.getLocalizedMessage());
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    String target = target(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
                    Log.d(TAG, ex.getRequestURI() + " -> " + target);
                    if (target == null) {
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        ex.getResponseHeaders().set("Location", target);
                        ex.sendResponseHeaders(302, -1);
                    }
                    ex.close();
                }
            });
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            Log.w(TAG, "init failed: " + e.getLocalizedMessage());
            server = null;
            return -1;
        }
    }

    public static synchronized void fini() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    static String target(String path, String query) throws IOException {
        if (!path.startsWith("/playlist/") && !path.startsWith("/vttv/down.") || query == null)
            return null;
        int i = ("&" + query).indexOf("&url=");
        if (i >= 0) {
            String url = query.substring(i + 4); // the rest, its own ? and & included
            return url.contains("://") ? url : URLDecoder.decode(url, "UTF-8");
        }
        if (query.startsWith("k=") && cachePath != null) {
            File def = new File(cachePath, "playlist.def");
            if (def.isFile())
                return new String(Files.readAllBytes(def.toPath()), "UTF-8").trim();
        }
        return null;
    }
}
