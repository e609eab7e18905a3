package com.talmefen.p2p;

import android.os.Build;
import android.util.Log;

import com.prisavo.tools.net.DownloadeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class P2PManager {
    /**
     * Set only by init2 and init3; get() returns null before either has run.
     */
    private static P2PManager _manager;

    private String path=null;
    boolean _isdebug=false;
    String cachePath=null;
    String precachePath=null;

    String config_path=null;

    boolean lib_loaded=false;
    boolean lib_mode64=false;
    private String deviceID;

    private Runnable errorEvent=null;
    private Runnable successEvent=null;
    private int responseCode=-1;
    private String message;
    /**
     * Default used until start's thread stores the port from Vkkp2pi.init. That stored value can
     * be zero or negative.
     */
    private int httpPort=24188;
    int status_code=0;
    boolean isrunning=false;

    private P2PManager(){

    }
    public void log(String str)
    {
        // Output appears only in debug mode, which setDebug or initconfig turns on.
        if(_isdebug)
            Log.d("p2p vodpeer",str);
    }
    public boolean isDebug(){
        return _isdebug;
    }
    public void setDebug(boolean isdebug){
        _isdebug=isdebug;
    }
    public String getCachePath(){
        return cachePath;
    }
    public String getPreCachePath(){
        return precachePath;
    }

    public void downloadconfig(String URL){
        // config_path points at the target file whatever the download result.
        config_path=path+"/peerconfig.ini";
        DownloadeUtil.download_simple(URL,path,"peerconfig.ini");
    }
    /**
     * Replaces the whole peerconfig.ini with confstr, encoded in the default charset.
     */
    public void writeconfig(String confstr){
        FileOutputStream os = null;
        try {
            config_path=path+"/peerconfig.ini";
            os = new FileOutputStream(config_path);
            os.write(confstr.getBytes());
            os.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    public void initconfig(){
        File debugfile=new File("/sdcard/vodpeer.debug");
        // Nothing happens unless this marker file exists; when it does, debug logging is turned on
        // and a cache directory is looked for.
        if(debugfile.exists()){
            _isdebug=true;
            try {
                Runtime.getRuntime().exec(new String[]{"chmod","755",path});
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                InputStream in=new FileInputStream("/proc/mounts");
                List<String> lines= IOUtils.readLines(in);
                // Walks /proc/mounts from the last line back to index 2 and stops at the first
                // mount point that holds talmefen_cache/vodpeer.
                for(int i=lines.size()-1;i>1;i--){
                    // Field 1 of a /proc/mounts line is the mount point.
                    String fs[]=lines.get(i).split("\\s+");
                    if(fs==null||fs.length==0||fs[1]==null)
                        continue;
                    File tf=new File(fs[1]+"/talmefen_cache/vodpeer/");
                    if(tf.isDirectory()){
                        cachePath=fs[1]+"/talmefen_cache/vodpeer/";
                        precachePath=fs[1]+"/talmefen_cache/data/";
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String confstr="";
            if(cachePath!=null){
                // writeconfig overwrites the file, so this [cache] section replaces any config
                // written by init2 or init3.
                confstr+="\n[cache]\ncache_path="+cachePath+"\ncache_flag=1\n";
            }
            if(confstr!="")
                writeconfig(confstr);
        }
    }
    public static P2PManager get(){
        return _manager;
    }
    /**
     * Every init call replaces the singleton, and state held by the earlier instance is dropped.
     */
    public static P2PManager init3(String datadir,String conf){
        _manager=new P2PManager();
        _manager.path=datadir;
        _manager.downloadconfig(conf);
        return _manager;
    }
    public static P2PManager init2(String datadir,String conf){
        _manager=new P2PManager();
        _manager.path=datadir;
        _manager.writeconfig(conf);
        return _manager;
    }
    public void setCachePath(String path){
        cachePath=path;
    }
    public String getPath(){
        return _manager.path;
    }
    /**
     * If vkkp2p.bin.so is missing or empty in the data directory, it is copied from the class
     * resource and then loaded. A failed load deletes the file, so the next call extracts it
     * again.
     */
    public boolean checkLib32(){
        File libfile=new File(path,"vkkp2p.bin"+".so");
        log( "check lib file "+libfile.length());
        if(!libfile.exists()||libfile.length()==0){
            String clsfile="vkkp2p";

            // For package com.talmefen.p2p this gives "/com/talmefen/p2p/vkkp2p.bin".
            String r = "/" + P2PManager.class.getPackage().getName();
            String pckname=r.replace(".", "/")+"/"+clsfile+".bin";
            InputStream instream = P2PManager.class
                    .getResourceAsStream(pckname);
            if(instream==null)
                return false;
            log( "read from resource "+pckname+" : "+instream);
            try {
                FileOutputStream os = new FileOutputStream(libfile);
                byte buff[] = new byte[10 * 1024];
                int len = instream.read(buff);
                // Copies in 10 KiB chunks until read returns -1 at end of stream.
                while (len > 0) {
                    os.write(buff, 0, len);
                    len = instream.read(buff);
                }
                os.flush();
                os.close();
                instream.close();

            }catch (FileNotFoundException e) {
                log( "write lib file meet: " + e.getLocalizedMessage());
                return false;
            }catch (IOException e){
                log( "write lib file meet: " + e.getLocalizedMessage());
                return false;
            }
        }
        log( "try load " + libfile.getAbsolutePath());
        try {
            System.load(libfile.getAbsolutePath());
        }catch (UnsatisfiedLinkError e) {
            log( "load lib failed, remove it " );
            libfile.delete();
            return false;
        }catch(Exception e){
            log( "load lib failed, remove it " );
            libfile.delete();
            return false;
        }
        log( "try load " + libfile.getAbsolutePath()+" ok!");

        return true;
    }
    /**
     * Same extract-then-load steps as checkLib32, using the vkkp2p64.bin resource and
     * vkkp2p64.bin.so.
     */
    public boolean checkLib64(){
        File libfile=new File(path,"vkkp2p64.bin"+".so");
        log( "check lib6e file "+libfile.length());
        if(!libfile.exists()||libfile.length()==0){
            String r = "/" + P2PManager.class.getPackage().getName();
            String pckname=r.replace(".", "/")+"/"+"vkkp2p64.bin";
            InputStream instream = P2PManager.class
                    .getResourceAsStream(pckname);
            if(instream==null)
                return false;
            log( "read from resource "+pckname+" : "+instream);
            try {
                FileOutputStream os = new FileOutputStream(libfile);
                byte buff[] = new byte[10 * 1024];
                int len = instream.read(buff);
                log( "read lib file with byte: "+len);
                while (len > 0) {
                    os.write(buff, 0, len);
                    len = instream.read(buff);
                }
                os.flush();
                os.close();
                instream.close();

            }catch (FileNotFoundException e) {
                log( "write lib file meet: " + e.getLocalizedMessage());
                return false;
            }catch (IOException e){
                log( "write lib file meet: " + e.getLocalizedMessage());
                return false;
            }
        }
        log( "try load " + libfile.getAbsolutePath());
        try {
            System.load(libfile.getAbsolutePath());
        }catch(Exception e){
            log( "load lib failed: " +e.getLocalizedMessage());
            libfile.delete();
            return false;
        }catch (UnsatisfiedLinkError e) {
            log( "load lib failed: " +e.getLocalizedMessage());
            libfile.delete();
            return false;
        }
        log( "try load " + libfile.getAbsolutePath()+" ok!");

        return true;
    }
    public boolean checkDebugLib(){
        File libfile_src=new File("/sdcard/tva/","vodpeer_debug.so");
        File libfile_dst=new File(path,"vodpeer_debug.so");

        log( "check debug so file "+libfile_src.getAbsolutePath());
        // A fresh source replaces the old copy. Without a source, an earlier copy in the data
        // directory is still loaded.
        if(libfile_src.exists()) {
            if(libfile_dst.exists()){
                log( "libfile exist, try remove it");
                libfile_dst.delete();
            }

            log( "write debug lib file ");
            try {
                InputStream is=new FileInputStream(libfile_src);
                FileOutputStream os = new FileOutputStream(libfile_dst);
                byte buff[] = new byte[10 * 1024];
                int len = is.read(buff);
                while (len > 0) {
                    os.write(buff, 0, len);
                    len = is.read(buff);
                }
                os.flush();
                os.close();
                is.close();

            } catch (FileNotFoundException e) {
                log("write lib file meet: " + e.getLocalizedMessage());
                return false;
            } catch (IOException e) {
                log("write lib file meet: " + e.getLocalizedMessage());
                return false;
            }
        }
        if(!libfile_dst.exists()){
            log( "debug so file not exist: "+libfile_dst.getAbsolutePath());
            return false;
        }

        log( "try load " + libfile_dst.getAbsolutePath());
        try {
            System.load(libfile_dst.getAbsolutePath());
        }catch(Exception e){
            log( "load lib failed: " +e.getLocalizedMessage());
            libfile_dst.delete();
            return false;
        }catch (UnsatisfiedLinkError e) {
            log( "load lib failed: " +e.getLocalizedMessage());
            libfile_dst.delete();
            return false;
        }
        log( "try load " + libfile_dst.getAbsolutePath()+" ok!");

        return true;
    }
    /**
     * Tries in order: the debug library when _isdebug is set; the 64-bit library on API 21+ if
     * arm64-v8a is listed; the 32-bit library; and finally the 64-bit library again. Success is
     * cached in lib_loaded, so later calls return true without loading again.
     */
    public boolean checkLib(){
        if(lib_loaded)
            return true;
        if(_isdebug){
            log("try load debug lib");
            if(checkDebugLib()){
                lib_loaded=true;
                lib_mode64=false;
                return true;
            }
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            String abis[]=Build.SUPPORTED_ABIS;
            if(abis!=null){
                for(String abi:abis){
                    if("arm64-v8a".equalsIgnoreCase(abi)){
                        if(checkLib64()){
                            lib_loaded=true;
                            lib_mode64=true;
                            return true;
                        }
                    }
                }
            }
        }
        log( "checkLib  for two mode ");
        if(this.checkLib32()){
            lib_loaded=true;
            lib_mode64=false;
            return true;
        }
        log( "checkLib  32 is not ok ");
        if(this.checkLib64()){
            lib_loaded=true;
            lib_mode64=true;
            return true;
        }
        return false;
    }
    public int getHttpPort(){
        return httpPort;
    }
    public String getDeviceID(){
        return deviceID;
    }
    public void setErrorEvent(Runnable run){
        errorEvent=run;
    }
    public void setSuccessEvent(Runnable run){
        successEvent=run;
    }
    public int getResponseCode(){
        return responseCode;
    }
    public String getMessage(){
        return message;
    }
    public int getStatusCode(){
        return status_code;
    }
    /**
     * Returns true at once. The real result shows up later through isRunning and getHttpPort.
     */
    public boolean start(){
        initconfig();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // checkLib must have succeeded before start; otherwise the thread exits and
                // isrunning stays false.
                if(!lib_loaded){
                    log("start p2p failed, lib not loaded ! ");
                    return;
                }
                int port=Vkkp2pi.init(path,config_path);
                log("start p2p at "+path+" : "+config_path);
                if(port>0)
                    isrunning=true;

                // Stored even when init returned zero or a negative value.
                httpPort=port;
            }
        }).start();
        return true;
    }

    public void stop(){
        Vkkp2pi.fini();
    }
    public boolean isRunning(){
        return isrunning;
    }
    public boolean isCached(){
        // True only when a cache path is set and that directory is writable.
        if(cachePath!=null&&new File(cachePath).canWrite())
            return true;
        return false;
    }
    public void pauseDownloading(){
    }
    public String getPlayedUrl(String url){
        return "http://127.0.0.1:"+httpPort+"/playlist/play.m3u8?m3u8end=%3f&url="+url;
    }
    //兼容原来的鉴权码, 返回正常的HTTP URL
    public String getPlayedUrl0(String url,String topic){
        return getSupportedUrl(url,topic);
    }
    //http://127.0.0.1:httpPort/playlist/play.m3u8?url=url...
    public String getPlayedUrl1(String url,String topic){
        String url1=getSupportedUrl(url,topic);
        return "http://127.0.0.1:"+httpPort+"/playlist/play.m3u8?url="+url1;
    }
    public String getPlayedUrl2(String url,String topic){
        String url1=getSupportedUrl(url,topic);
        try {
            // Writes the signed URL to playlist.def in the cache directory.
            FileOutputStream os=new FileOutputStream(cachePath+"/playlist.def");
            os.write(url1.getBytes());
            os.close();
            // The millisecond timestamp makes each returned URL different. If the file write
            // fails, the method falls back to getPlayedUrl1.
            return "http://127.0.0.1:"+httpPort+"/playlist/play.m3u8?k="+System.currentTimeMillis();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return getPlayedUrl1(url,topic);
    }

    //Usage: p2p-api-domain/playlist/play2a/p.m3u8?url=http://.....
    public String getPrepareUrl(String url,String usesession,
                                String relay1,String relay2,String relay3
    ,String topic){
        String url1=getSupportedUrl(url,topic);
        String appurl="http://127.0.0.1:"+httpPort+"/playlist/play2a/p.m3u8?";
        // Parameters are joined as given; usesession goes into zap, and the signed URL is appended
        // last.
        appurl+="use_session=yes&open_only=yes&zap="+usesession
                +"&relay1="+relay1+"&relay2="+relay2
                +"&relay3="+relay3
                +"&url="+url1;
        return appurl;
    }


    public void prepare(String url){
    }

    //按种子、路径、主题和日期计算MD5，填入URL中的鉴权占位符
    public static String getSupportedUrl(String url,String topicfile){
        // Greedy match removes everything through the last "url=", so a wrapped URL keeps only its
        // inner part.
        String url1=url.replaceAll("http.*url=","");
        url1=url1.replaceAll("http[s]*://.*?/","/");
        url1=url1.replaceAll("\\?.*$","");

        // Uses the server time in seconds when SetServerTime has given a positive value; otherwise
        // it uses the local clock.
        int dayt=serverTime;
        if(dayt<=0)
            dayt=(int)Math.floor(System.currentTimeMillis()/1000);
        // Integer division by 86400 gives the day number; 172800 seconds gives day 2.
        dayt=(int)Math.floor(dayt/3600/24);
        // Joined with no separators, in this order: seed, path, topic, day.
        String param=seed+url1+topicfile+ Integer.toString(dayt);
        byte[] md;
        try {
            MessageDigest sha = MessageDigest.getInstance("MD5");
            md=sha.digest(param.getBytes());
            char[] hexDigits = "0123456789abcdef".toCharArray();
            StringBuilder sb = new StringBuilder(2 * md.length);
            for (int i = 0; i < md.length; i++) {
                // Writes the high nibble and then the low nibble, giving 32 lowercase hex
                // characters.
                sb.append(hexDigits[(md[i] >> 4) & 0x0f]);
                sb.append(hexDigits[md[i] & 0x0f]);
            }
            // Puts the topic in {TID}, renames ssum and isum to tsum, and puts the digest into
            // {TSUM}, {SSUM} or {ISUM}.
            String retc=url.replace("{TID}",topicfile).replaceAll("[tsi]sum","tsum")
                    .replaceAll("\\{[TSI]SUM\\}",sb.toString());
            // The &ct= day parameter is added only when some replacement changed the URL; a URL
            // without placeholders comes back as it was.
            if(!retc.equalsIgnoreCase(url))
                retc+="&ct="+dayt;
            return retc;
        } catch (NoSuchAlgorithmException ex) {
            return url;
        }
    }
    public void setSeed(String seed){
        // An instance call that changes the static seed used by every getSupportedUrl call.
        P2PManager.seed=seed;
    }
    //设置服务器时间(秒)，用于计算鉴权的日期
    public void SetServerTime(int time){
        serverTime=time;
    }
    public String getVodUrl(String url){
        if(url.lastIndexOf(".mp4")>0){
            return "http://127.0.0.1:"+httpPort+"/vttv/down.mp4?url="+url;
        }else if(url.lastIndexOf(".flv")>0){
            return "http://127.0.0.1:"+httpPort+"/vttv/down.flv?url="+url;
        }else if(url.lastIndexOf(".ts")>0){
            return "http://127.0.0.1:"+httpPort+"/vttv/down.ts?url="+url;
        }else if(url.lastIndexOf(".mkv")>0){
            return "http://127.0.0.1:"+httpPort+"/vttv/down.mkv?url="+url;
        }else
            return "http://127.0.0.1:"+httpPort+"/vttv/down.mp4?url="+url;
    }
    public String getPreCachePath(String url){
        if(this.precachePath==null)
            return "";
        String testPath=url.replace("http://","").replace("http%3A//","");
        log("check pre cache path "+precachePath+testPath);
        if(new File(precachePath+testPath).exists()){
            log("check pre cache path, found "+testPath);
            return precachePath+testPath;
        }
        // An empty string means no pre-cached file; a null precachePath gives the same result.
        return "";
    }
    public String getPossiblePreCachePath(String url){
        // Same mapping as getPreCachePath, but without checking that the file exists.
        String testPath=url.replace("http://","").replace("http%3A//","");
        log("guess pre cache path "+precachePath+testPath);
        return precachePath+testPath;
    }
    static String seed="talmefen nginx auth module";
    /**
     * -1 means no server time has been set, so getSupportedUrl uses the device clock.
     */
    static int serverTime=-1;
}
