// Stand-in for the outside servers the app fetches from (the KTV portal server, the notice
// message server): serves a folder over HTTP on loopback. A request for x.zip where no such file
// exists but a folder x does is answered with a zip of that folder, its entries named x/...; a
// folder named x.zip is answered with a zip of its contents, entries at the zip's root.
// Portal: new FolderHttpServer(new File("stubs/portal")).start(port);
// notices: new FolderHttpServer(new File("stubs/messages")).start(port) serves /notices.json.
package com.talmefen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FolderHttpServer implements HttpHandler {
    final File root;
    HttpServer server;

    public FolderHttpServer(File root) {
        this.root = root;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(); // the query (?nocache=...) is ignored
        byte[] body = null;
        if (!path.contains("..")) {
            File f = new File(root, path);
            File dir = new File(root, path.replaceFirst("\\.zip$", ""));
            if (f.isFile())
                body = Files.readAllBytes(f.toPath());
            else if (path.endsWith(".zip") && f.isDirectory())
                body = zip(f, "");
            else if (path.endsWith(".zip") && dir.isDirectory())
                body = zip(dir, dir.getName() + "/");
        }
        System.out.println("FolderHttpServer " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", mime(path));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static String mime(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html; charset=utf-8";
        if (p.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (p.endsWith(".json")) return "application/json; charset=utf-8";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".ini") || p.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static byte[] zip(File dir, String prefix) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        add(zos, dir, prefix);
        zos.close();
        return bos.toByteArray();
    }

    static void add(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(zos, f, prefix + f.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }
    }
}
