// Stand-in for ExoPlayer r1's upstream.UdpDataSource: receives the datagrams sent to the Uri's
// host and port (udp://group:port joins a multicast group; udp://@:port or udp://:port takes any
// address) and hands their bytes out as one endless stream. close() may come from another thread
// and ends a blocked read with an IOException.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.C;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public class UdpDataSource implements DataSource {

    private final TransferListener listener;
    private final DatagramPacket packet;
    private volatile DatagramSocket socket;
    private int packetRemaining;

    public UdpDataSource(TransferListener listener, int maxPacketSize) {
        this.listener = listener;
        this.packet = new DatagramPacket(new byte[maxPacketSize], maxPacketSize);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String host = dataSpec.uri.getHost();
        int port = dataSpec.uri.getPort();
        InetAddress address = host == null || host.isEmpty() || "@".equals(host) ? null : InetAddress.getByName(host);
        if (address != null && address.isMulticastAddress()) {
            MulticastSocket multicastSocket = new MulticastSocket(port);
            multicastSocket.joinGroup(address);
            socket = multicastSocket;
        } else {
            socket = address == null ? new DatagramSocket(port) : new DatagramSocket(new InetSocketAddress(address, port));
        }
        packetRemaining = 0;
        if (listener != null) {
            listener.onTransferStart();
        }
        return C.LENGTH_UNBOUNDED;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        DatagramSocket current = socket;
        if (current == null) {
            throw new IOException("UDP source is closed");
        }
        if (packetRemaining == 0) {
            current.receive(packet);
            packetRemaining = packet.getLength();
        }
        int count = Math.min(packetRemaining, readLength);
        System.arraycopy(packet.getData(), packet.getLength() - packetRemaining, buffer, offset, count);
        packetRemaining -= count;
        if (listener != null) {
            listener.onBytesTransferred(count);
        }
        return count;
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            // Unlike ExoPlayer's UdpDataSource, this stub does not leave the multicast group
            // joined in open() before it closes the socket.
            socket.close();
            socket = null;
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }
}
