/*
 * Rewrites plain HTTP URLs so that requests go through a local accelerator port. getAccURL asks
 * the server for a kport value once per host:port and caches it in http2kcpMap. getClient then
 * finds or creates one AccelClient per host in clientMap, and start has FSClient open a standalone
 * client. The port that FSClient returns replaces the host and port in the URL. setConfigFolder is
 * meant to run first, because start builds a file name from config_folder.
 */
package com.talmefen.p2p;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.fs.client.FSClient;

/*
    应用可以让HTTP请求通过本地加速端口访问：
    首先从 http://主机:端口/kport.txt 这个地址获取一个KEY，
    然后把原来的主机替换为127.0.0.1和对应加速客户端的本地端口，路径和参数保持不变。
    一个例子:
        http://a.example/hell/getinfo.php?k=1&utf8=2   =>http://127.0.0.1:56789/hell/getinfo.php?k=1&utf8=2
 */


public class AccelClient {
    /**
     * Keyed by host name only, so two ports on the same host share one client and one kport.
     */
    public static HashMap<String,AccelClient> clientMap=new HashMap<String,AccelClient>();
    /**
     * Keyed by "host:port"; the value is the trimmed body of kport.txt. A key is added only after
     * a non-empty answer, so failed probes are retried on the next call.
     */
    public static HashMap<String,String> http2kcpMap=new HashMap<String,String>();
    //保存的系统的配置文件目录
    public static String config_folder;

    int localport;
    String host;
    int kport;
    Thread thread=null;
    /**
     * Base for the ports handed out: each new client gets this value plus the number of clients
     * already made, so the third host gets 14890.
     */
    static int localport_start=14888;

    public static void setConfigFolder(String folder) {
        Log.d("wae p2p","setConfigFolder: "+ folder);
        config_folder=folder;
    }

    public boolean start(){
        if(thread!=null)
            return true;
        // Built from the currently assigned port, for example config_folder + "/config.14888".
        String fn= config_folder+"/config."+localport;
        Log.d("wae p2p","acc config file: "+fn);
        if(!updateConfig(fn))
            return false;
        return true;
    }

    // Starts (or finds) this host's accelerator client: FSClient forwards a loopback port from
    // localport on to host:kport. That client takes its settings directly, so fn is not read.
    public boolean updateConfig(String fn){
        // Passes this client's assigned port to FSClient as its starting port before asking for a
        // client.
        FSClient.localport_start=localport;
        int port=FSClient.getStandaloneAccelClient(host,kport,kport);
        // Zero or a negative value means no client, and the caller falls back to the original URL.
        if(port<=0)
            return false;
        // The port FSClient actually returned overwrites the assigned one, and later rewrites use
        // it.
        localport=port;
        return true;
    }
    /**
     * Returns the body on HTTP 200, "" when there is no stream, and null on any other status or an
     * IOException. The body comes from one read call of at most 102400 bytes, decoded with the
     * default charset.
     */
    static String httpget(String url){
        try {
            URL myurl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                if (is == null)
                    return "";
                byte rawText[]=new byte[100*1024];
                int len=is.read(rawText);
                // 响应体为空时read返回-1
                if(len<0)
                    len=0;
                String resp= new String(rawText,0,len);
                is.close();
                conn.disconnect();
                return resp;
            }

        }catch (IOException e)
        {

        }
        return null;
    }

    public static String getAccURL(String url){
        try {
            URL urlx=new URL(url);
            // Any other scheme, such as https, comes back unchanged.
            if(!urlx.getProtocol().equalsIgnoreCase("http"))
                return url;
            String host=urlx.getHost();
            String hp=host+":"+urlx.getPort();
            if(!http2kcpMap.containsKey(hp)){
                String kport=httpget("http://"+hp+"/kport.txt");
                // A null or empty answer leaves the map untouched and returns the original URL.
                if(kport==null||kport.isEmpty())
                    return url;
                http2kcpMap.put(hp,kport.trim());
            }

            String kport=http2kcpMap.get(hp);
            Log.d("wae p2p","get kport "+kport);
            // getClient parses kport with Integer.parseInt, so a non-numeric body throws
            // NumberFormatException, which is caught below and returns the original URL.
            AccelClient ac=AccelClient.getClient(host,kport);
            if(!ac.start())
                return url;
            int localport=ac.localport;
            Log.d("wae p2p","get kport localport "+localport);
            String newurl="http://127.0.0.1:"+localport+urlx.getPath();
            // Only the path and query are carried over into the local URL; the fragment is
            // dropped.
            if(urlx.getQuery()==null){
                return newurl;
            }else{
                return newurl+"?"+urlx.getQuery();
            }

        } catch (MalformedURLException e) {
            Log.d("wae p2p","kcpclient: "+e.getLocalizedMessage());
            e.printStackTrace();
        }catch(NumberFormatException e){
            Log.d("wae p2p","kcpclient: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        return url;
    }

    /**
     * A host already in clientMap keeps its first client, even if a different kport is passed
     * later.
     */
    public static AccelClient getClient(String host,String kport){
        AccelClient ac=clientMap.get(host);
        if(ac==null){
            ac=new AccelClient();
            ac.host=host;
            ac.kport=Integer.parseInt(kport);
            ac.localport=localport_start+clientMap.size();
            clientMap.put(host,ac);
        }
        return ac;
    }
}
