/*
 * A minimal HTTP/1.0 server. start submits the accept loop itself to a fixed thread pool, and each
 * accepted socket goes to another pool task. That task reads the request line and headers, answers
 * GET through HandleGet and answers anything else with 400. Every reply closes the stream, and the
 * finally block closes the socket, so a connection carries one request. getMimeType maps a path
 * suffix to a MIME type through a static table filled on first use from a mime.txt resource.
 */
package com.talmefen.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MiniHttpServer implements Runnable {
    private int fNumberOfThreads = 20; 
    /**
     * The accept loop and every connection handler share this pool. With 20 threads, at most 19
     * requests are handled at once while the loop runs, and further ones queue.
     */
    private Executor fThreadPool = Executors.newFixedThreadPool(fNumberOfThreads); 
    
    int port;
    /**
     * Only stores the port; the socket is bound later, inside run.
     */
    public MiniHttpServer(int port){
        this.port = port;
    }
    /**
     * Returns at once. Binding happens on a pool thread, so a bind failure appears only as a
     * printed stack trace in run.
     */
    public void start(){
        this.fThreadPool.execute(this);
    }
    /**
     * Set to true once the socket is bound; the loop runs while it stays true.
     */
    boolean isRunning = false;
    public void run() {
        Log.d("MiniHttpServer", "start server loop ...");
        
        try {
            // An IOException here or from accept leaves run through the catch, skipping the
            // end-of-loop log.
            ServerSocket server = new ServerSocket(port);
            isRunning = true;
            while(isRunning){
                // Blocks until a client connects; the variable is final so the anonymous Runnable
                // can capture it.
                final Socket connection = server.accept();
                Runnable r = new Runnable() {
                    public void run() {
                        HandleRequest(connection);
                    }
                };
                // Handing the socket to the pool lets the loop accept the next client right away.
                this.fThreadPool.execute(r);
            }
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        
        Log.d("MiniHttpServer", "end server loop ...");
    }
    public boolean sendResponse(OutputStream ostream, int respCode, String body){
        // Closing this writer closes the socket's output stream, so only one response can be
        // written. Content-length is body.length(), a count of chars, e.g. 12 for "Fatal Error!".
        PrintWriter pw = new PrintWriter(ostream,true);
        pw.println("HTTP/1.0 "+respCode);
        pw.println("Content-type: text/html");
        pw.println("Server-name: myserver");
        pw.println("Content-length: "+body.length());
        pw.println("");
        pw.println(body);
        pw.flush();
        pw.close();
        return true;
    }

    /**
     * receive get request
     * @param uri
     * @param header
     * @param ostream
     * @return True if receive request, others return false
     */
    public boolean HandleGet(String uri, ArrayList<String> header, OutputStream ostream){
        // The uri and headers do not change the reply: every GET gets this page and true, so
        // HandleRequest closes and returns without reaching the 400 reply.
        String s = "<html><head><title>Welcome</title></head><h1>Welcome</h1></html>";
        PrintWriter pw = new PrintWriter(ostream,true);
        pw.println("HTTP/1.0 200");
        pw.println("Content-type: text/html");
        pw.println("Server-name: myserver");
        pw.println("Content-length: "+s.length());
        pw.println("");
        pw.println(s);
        pw.flush();
        pw.close();
        return true;
    }
    private void HandleRequest(Socket connection){

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // readLine returns null if the client closes before sending a line. The split below
            // then throws a NullPointerException, which the generic catch logs.
            String req = br.readLine();
            Log.d("MiniHttpServer", "--- Client request: "+req);
            // Splits on runs of whitespace, e.g. "GET /a HTTP/1.0" gives GET, /a and HTTP/1.0.
            // Fewer than two tokens, such as a bare "GET", gets the 500 reply.
            String[] sreq = req.split("\\s+");
            if(sreq == null || sreq.length < 2){
                // bad request
                sendResponse(connection.getOutputStream(),500, "Fatal Error!");
                connection.close();
                return;
            }
            Log.d("MiniHttpServer", "--- Client request uri : "+sreq[1]);
            ArrayList<String> headerList = new ArrayList<String>();
            // Reads until an empty line or end of stream; that final empty string or null is also
            // added. For example, lines "Host: x" and "" give a list of "Host: x" and "".
            while(req!=null && req.length()>0){
                req = br.readLine();
                headerList.add(req);
                Log.d("MiniHttpServer", "--- recv header: "+req);
            }
            // The method is compared case-insensitively, so "get" also reaches HandleGet; any
            // other method gets the 400 reply.
            if(sreq[0].compareToIgnoreCase("GET")==0){
                if(HandleGet(sreq[1], headerList, connection.getOutputStream())){
                    connection.close();
                    return;
                }
            }
            PrintWriter pw = new PrintWriter(connection.getOutputStream(),true);
            pw.println("HTTP/1.0 400");
            pw.println("Content-type: text/html");
            pw.println("Server-name: myserver");
            pw.println("Content-length: "+68);
            pw.println("");
            pw.println("<html><head><title>Fail</title></head><h1>Request failed</h1></html>");
            pw.flush();
            pw.close();
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
            // I/O failures are logged as warnings; anything else, such as the NullPointerException
            // from a missing request line, is logged as an error.
            Log.w("HttpServer","Failed respond to client request: "+ e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HttpServer","Failed respond to client request: "+ e.getLocalizedMessage());
        } finally{
            if (connection != null) {
                try{
                    // Runs on every path, including those that already closed the socket; closing
                    // a closed socket has no effect.
                    connection.close();
                }catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    //suffix => mimetype
    public static volatile HashMap<String, String> SuffixMimeType = null;
    /**
     * The table is loaded on first use from the mime.txt resource beside this class, and set only
     * when full. Each line is "suffix whitespace mimetype". Malformed lines are skipped, and a
     * later duplicate suffix wins.
     */
    public String getMimeType(String path){
        // Threads arriving together may each build a map; the last assignment stays.
        if(SuffixMimeType == null){
            HashMap<String, String> mimeTypes = new HashMap<String, String>();
            // A relative name resolves against this class's package, i.e.
            // com/talmefen/tools/mime.txt on the classpath.
            InputStream is = MiniHttpServer.class.getResourceAsStream("mime.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                String r = br.readLine();
                while(r != null){
                    // The limit of 2 keeps the rest of the line as the value, e.g. "html
                    // text/html" gives html and text/html; a line with one token gives length 1
                    // and is skipped.
                    String[] keyValue = r.split("\\s+",2) ;
                    if(keyValue.length != 2){
                        Log.d("HttpServer", "HttpServer init mime wrog " + keyValue.length+" : "+r);
                        r = br.readLine();
                        continue;
                    }
                    //key is extern name, value is mimetype
                    Log.d("HttpServer", "HttpServer init mime : "+keyValue[0]+"=>"+keyValue[1]+";");
                    // The key is lowercased here and the suffix at lookup, so "HTML" and "html"
                    // match the same entry.
                    mimeTypes.put(keyValue[0].toLowerCase(), keyValue[1]);
                    r = br.readLine();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SuffixMimeType = mimeTypes;
        }
        // A dot at index 0, as in ".htaccess", is not taken as a suffix. "a/b.HTML" gives html.
        // "dir.x/file" gives "x/file", which has no entry.
        int suffixIndex = path.lastIndexOf(".");
        if(suffixIndex>0){
            String suffix = path.substring(suffixIndex+1).toLowerCase();
            if(SuffixMimeType.containsKey(suffix)){
                return SuffixMimeType.get(suffix);
            }
        }
        // Returned when there is no suffix or the suffix has no entry.
        return "application/octet-stream";
    }

}
