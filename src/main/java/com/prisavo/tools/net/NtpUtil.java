/*
 * Gets the current time from NTP servers over UDP, trying each configured server in order until
 * one answers. NtpMessage builds the request and parses the reply, and the result comes back as
 * either a zone-0 time or a local-zone time. A result of 0 means no server gave one.
 */
package com.prisavo.tools.net;

import android.util.Log;

import com.prisavo.domain.NtpMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;

public class NtpUtil {
    // A setting: system property "prisavo.ntp.servers" (comma-separated) and "prisavo.ntp.port" (default 123).
    private static String[] ntpServers() { return System.getProperty("prisavo.ntp.servers", "pool.ntp.org,133.100.9.2,129.7.1.66,64.236.96.53").split(","); }


    public static long getNtpTimeOfZone0(){
        long result = 0;
        // Returns the first non-zero result; the log below is reached only when every server
        // returned 0.
        for(String throughNtpServer : ntpServers()){

            result = getNtpTimeInner(throughNtpServer,false);
            if(result != 0){
                return result;
            }
        }
        Log.d("ntp_clock","NTP time is : getNtpTimeOfZone0 --> "+ new Date(result).toGMTString());

        return result;
    }

    public static long getNtpTimeOfCurZone(){
        long result = 0;
        for(String throughNtpServer : ntpServers()){
            result = getNtpTimeInner(throughNtpServer,true);
            if(result != 0){
                break;
            }
        }

        return result;
    }

    /**
     * Each attempt waits up to 10 s, with at most three attempts per server. One silent server can
     * therefore block for about 30 s plus the DNS lookup, and four silent servers for about two
     * minutes.
     */
    private static long getNtpTimeInner(String server,boolean isCurrent) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(server);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return 0;
        }
        NtpMessage response = null;

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // 10s超时
            socket.setSoTimeout(10000);
            int type = -1;
            // A receive timeout throws SocketTimeoutException, which is an InterruptedIOException,
            // so only timeouts are retried. Other I/O errors leave the loop through the outer
            // catches and give 0.
            for (int tries = 0; tries <= 2 && type != 1; tries++) {
                try {
                    // 构建请求包
                    NtpMessage msg = new NtpMessage();
                    byte[] buffer = msg.toByteArray();
                    // The port is re-read from prisavo.ntp.port for each send and is 123 when
                    // unset.
                    DatagramPacket packet = new DatagramPacket(buffer,
                            buffer.length, inetAddress, Integer.getInteger("prisavo.ntp.port", 123));
                    socket.send(packet);
                    // The reply is received into the request buffer, so a reply longer than the
                    // request is cut to that length.
                    packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);// 阻塞方式收包
                    response = new NtpMessage(packet.getData());// 解析包
                    type = 1;
                } catch (InterruptedIOException iioe) {
                    //无响应后tries连续加三次后停止请求
                    // 如果发生阻塞异常
                    iioe.printStackTrace();
                }
            }
            if(response != null && isCurrent){
                return response.getTimeByCurZone();
            }

            if(response != null && !isCurrent){
                return response.getTimeByZone0();
            }
        } catch (NoRouteToHostException ex) {
            Log.w("ntp", "No route to host exception for address: "
                    + inetAddress);
            ex.fillInStackTrace();

        } catch (ConnectException ex) {
            Log.w("ntp", "Connection exception for address: " + inetAddress);
            ex.fillInStackTrace();

        } catch (IOException ex) {
            Log.w("ntp", "IOException while polling address: " + inetAddress);
            ex.fillInStackTrace();
        } finally {
            if (socket != null)
                socket.close();
        }

        // Reached on any I/O failure or when no attempt got a reply.
        return 0;
    }
}
