// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.UdpDataSource: receives the datagrams sent to
// udp://host:port (joining the group when the host is a multicast address).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public final class UdpDataSource implements DataSource {
    private final int socketTimeoutMs;
    private final DatagramPacket packet;
    private DatagramSocket socket;
    private Uri uri;
    private int packetRemaining;

    public UdpDataSource(int maxPacketSize, int socketTimeoutMs) {
        this.socketTimeoutMs = socketTimeoutMs;
        packet = new DatagramPacket(new byte[maxPacketSize], maxPacketSize);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        InetAddress address = InetAddress.getByName(uri.getHost());
        if (address.isMulticastAddress()) {
            MulticastSocket multicastSocket = new MulticastSocket(uri.getPort());
            multicastSocket.joinGroup(address);
            socket = multicastSocket;
        } else {
            socket = new DatagramSocket(new InetSocketAddress(address, uri.getPort()));
        }
        socket.setSoTimeout(socketTimeoutMs);
        packetRemaining = 0;
        return -1;
    }

    /** A read waiting longer than the socket timeout for a datagram fails with SocketTimeoutException. */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length read still blocks for a datagram here, while ExoPlayer returns 0 at once.
        if (packetRemaining == 0) {
            packet.setLength(packet.getData().length);
            // A timeout surfaces as a raw SocketTimeoutException here, while ExoPlayer wraps it in
            // UdpDataSourceException.
            socket.receive(packet);
            packetRemaining = packet.getLength();
        }
        int n = Math.min(packetRemaining, readLength);
        System.arraycopy(packet.getData(), packet.getLength() - packetRemaining, buffer, offset, n);
        packetRemaining -= n;
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
        // The multicast group is not left before closing here, while ExoPlayer calls leaveGroup
        // first.
        if (socket != null) socket.close();
        socket = null;
    }
}
