/*
 * Receives RTP media over a TCP socket that is handed in through setSocket, strips the framing
 * chosen by the SIP provider's media encoding extension and padding mode, and passes each rebuilt
 * packet to the packet sink. The run loop waits on this object's monitor while idle or without an
 * open socket; setSocket swaps in the new socket, recomputes idle and notifies that monitor. A
 * read error sets idle so the loop waits for the next socket, and shutdown ends the loop and
 * closes the socket. One buffer and one DatagramPacket are reused for every packet, so each read
 * overwrites the previous contents.
 */
package com.elvalio.itelmobiledialer.media.receiver;

import com.elvalio.itelmobiledialer.media.MediaEngine;
import com.elvalio.itelmobiledialer.media.MediaPacketSink;
import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.protocol.builder.MediaPacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketEncoder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Media thread. Receives RTP media packets from the server over a TCP socket. Received packets
 * are handed to the packet sink.
 */
public final class TcpReceiverThread extends Thread {

    /**
     * Provider for sip message handling, it contains details stage of the application
     */
    private SIPProvider sipProvider;

    /**
     * Counter used to give unique names to multiple media threads.
     */
    private static int threadCount = 0;

    /**
     * Tells to stop this thread.
     */
    private volatile boolean running;

    /**
     * When true the run loop waits for a notify; setSocket recomputes it and read errors set it.
     */
    public volatile boolean idle;

    private MediaPacketSink packetSink;
    private MediaEngine mediaDispatcher;

    /**
     * Replaced by setSocket and closed by shutdown; it is also read by the run loop outside any
     * lock.
     */
    public Socket socket = null;
    private int packetCount = 0;
    /**
     * Time of the last setSocket call, in milliseconds.
     */
    long connectTime;
    /**
     * Service class passed to setSocket; -1 until the first call.
     */
    public int mediaType = -1;
    public TcpReceiverThread(final SIPProvider sipProvider, final MediaEngine mediaDispatcher, final MediaPacketSink packetSink) {
        // Each instance takes the next counter value, so the first is named ReceiverThreadTCP_0.
        super("ReceiverThreadTCP_" + TcpReceiverThread.threadCount++);
        this.socket = null;
        this.sipProvider = sipProvider;
        this.mediaDispatcher = mediaDispatcher;
        this.packetSink = packetSink;


        this.running = true;
        // Starting idle makes a started thread block in wait() until setSocket supplies an open
        // socket.
        this.idle = true;
        // Only the "505" encoding branch reads with this builder.
        this.packetReader = new MediaPacketBuilder();
    }

    public final void setSocket(final Socket socket, final int serviceClass) {
        // Closing the old socket makes a read blocked on it in run throw, which ends use of that
        // connection.
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
        try {
            sleep(5);
        } catch (Exception e) {
        }

        this.socket = socket;

        try {
            if (this.socket != null) {
                // With a 60 second read timeout, a silent stream raises SocketTimeoutException,
                // which run treats as "keep reading".
                this.socket.setSoTimeout(60000);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        this.mediaType = serviceClass;
        // A null or already closed socket leaves the thread idle, so the notify below wakes the
        // loop only for it to wait again.
        this.idle = this.socket == null || this.socket.isClosed();

        // notify must hold this object's monitor, the same one run waits on.
        synchronized (this) {
            this.notify();
        }
        this.packetCount = 0;
        this.connectTime = System.currentTimeMillis();
    }

    /**
     * The processor of this thread. Reads the packets that are received from
     * the server and passes them to the packet sink.
     */
    @Override
    public final void run() {
        // Clears any earlier shutdown, so shutdown only works once the thread is running.
        this.running = true;

        int length = 0;

        // Buffers.
        final byte[] buffer = new byte[1600];

        byte[] rtpBuffer = new byte[1600];

        // Datagram packet.
        final DatagramPacket packet = new DatagramPacket(buffer, 1600);

        int headerRead = 0;
        int packetLength = 0;
        

        while (this.running) {
            // While media is suspended the loop does not read and calls handleSuspended on each
            // pass until the flag clears.
            if (this.sipProvider.mediaSuspended) {
                this.mediaDispatcher.handleSuspended();
                continue;
            }

            synchronized (this) {
                if (this.idle || this.socket == null || this.socket.isClosed()) {
                    try {
                        this.wait(); // Waiting for online connection
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a wake-up the loop goes on even if still idle; the socket check below
                    // then handles a null or closed socket.
                    if (this.sipProvider.mediaSuspended) {
                        continue;
                    }
                }
            }

            try {
                if (this.socket != null && !this.socket.isClosed()) {
                    // Number of RTP header bytes read directly into the buffer; the plain, 505 and 507 encodings set them.
                    headerRead = 0;
                    // "504": the framed packet holds the RTP header, then six bytes whose last two
                    // give the padding length. E.g. header 12, packetLength 100, padding 10 gives
                    // length 84: 12 header bytes plus 72 payload bytes from offset 18. headerRead
                    // stays 0 because length already includes the header.
                    if (!(SIPProvider.getInstance().mediaEncodeExtension.isEmpty()) && SIPProvider.getInstance().mediaEncodeExtension.toString().equals("504")) {
                        packetLength = HttpEncoder.readPacket(socket.getInputStream(), rtpBuffer);
                        if (packetLength >= 6) {
                            int paddingLength = ((rtpBuffer[SIPProvider.getInstance().getRtpHeaderLength() + 4] & 255) << 8) | (rtpBuffer[SIPProvider.getInstance().getRtpHeaderLength() + 5] & 255);
                            length = packetLength - paddingLength - 6;

                            System.arraycopy(rtpBuffer, 0, buffer, 0, SIPProvider.getInstance().getRtpHeaderLength());
                            System.arraycopy(rtpBuffer, SIPProvider.getInstance().getRtpHeaderLength() + 6, buffer, SIPProvider.getInstance().getRtpHeaderLength(), (length - SIPProvider.getInstance().getRtpHeaderLength()));

                        } else {
                            continue;
                        }
                    } else if (!(SIPProvider.getInstance().mediaEncodeExtension.isEmpty()) && SIPProvider.getInstance().mediaEncodeExtension.toString().equals("505")) {
                        DebugLog.verbose();
                        // "505": the packet read into rtpBuffer is payload only, and headerRead
                        // adds the header length to the datagram length. With padding, bytes 2 and
                        // 3 give the padding, and 4 more framing bytes are dropped.
                        packetLength = packetReader.readPacket(socket.getInputStream(), rtpBuffer);
                        headerRead = SIPProvider.getInstance().getRtpHeaderLength();
                        if (sipProvider.paddingMode > 0) {
                            int paddingLength = ((rtpBuffer[2] & 255) << 8) | (rtpBuffer[3] & 255);
                            length = packetLength - paddingLength - 4;
                            System.arraycopy(rtpBuffer, 4, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
                        } else {
                            length = packetLength;
                            System.arraycopy(rtpBuffer, 0, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
                        }
                    } else if (!(SIPProvider.getInstance().mediaEncodeExtension.isEmpty()) && SIPProvider.getInstance().mediaEncodeExtension.toString().equals("507")) {
                        DebugLog.verbose();
                        // "507": after the header, two big-endian bytes give the data length. With
                        // padding, the padding length is in the two bytes at header+4, e.g. data
                        // 80 and padding 8 leave 68 bytes copied from header+6; otherwise the data
                        // starts at header+2.
                        packetLength = PacketEncoder.readPacket(socket.getInputStream(), rtpBuffer, 0);
                        DebugLog.verbose();

                        if (packetLength > 0) {
                            int headerLength = SIPProvider.getInstance().getRtpHeaderLength();
                            headerRead = headerLength;
                            System.arraycopy(rtpBuffer, 0, buffer, 0, headerLength);
                            int dataLength = ((rtpBuffer[headerLength] & 255) << 8) | (rtpBuffer[headerLength + 1] & 255);

                            DebugLog.verbose();

                            if (sipProvider.paddingMode > 0) {
                                int paddingLength = ((rtpBuffer[headerLength + 4] & 255) << 8) | (rtpBuffer[headerLength + 5] & 255);
                                length = dataLength - paddingLength - 4;
                                System.arraycopy(rtpBuffer, headerLength + 6, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
                            } else {
                                length = dataLength;
                                System.arraycopy(rtpBuffer, headerLength + 2, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
                            }

                        } else {
                            DebugLog.verbose();
                            continue;
                        }
                    } else {
                        // Plain framing, also used by "508": the RTP header is read straight into
                        // buffer, then a two-byte big-endian payload length, e.g. 0x01 0x40 is
                        // 320.
                        headerRead = HttpEncoder.readFully(socket.getInputStream(), buffer, 0, SIPProvider.getInstance().getRtpHeaderLength());

                        byte[] lengthBytes = new byte[2];
                        HttpEncoder.readFully(socket.getInputStream(), lengthBytes, 0, 2);
                        length = ((lengthBytes[0] & 255) << 8) | (lengthBytes[1] & 255);

                        // An oversized payload is read off in chunks of at most 1600 bytes and
                        // dropped, which keeps the stream aligned on the next frame.
                        if (length > rtpBuffer.length) {
                            for (int skipped = 0; skipped < length && this.socket.getInputStream().available() >= 0;) {
                                skipped = skipped + HttpEncoder.readFully(socket.getInputStream(), rtpBuffer, 0, Math.min(rtpBuffer.length, length - skipped));
                            }
                            continue;
                        }

                        HttpEncoder.readFully(socket.getInputStream(), rtpBuffer, 0, length);
                        if (!(SIPProvider.getInstance().mediaEncodeExtension.isEmpty()) && SIPProvider.getInstance().mediaEncodeExtension.toString().equals("508")) {
                            // "508" payloads are decoded in place, and the decoded size replaces
                            // the framed length.
                            length = ByteEncoder.decode(rtpBuffer, 0, length);
                        }
                        if (sipProvider.paddingMode > 0) {
                            int paddingLength = ((rtpBuffer[2] & 255) << 8) | (rtpBuffer[3] & 255);
                            length = length - paddingLength - 4;
                            System.arraycopy(rtpBuffer, 4, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
                        } else {
                            System.arraycopy(rtpBuffer, 0, buffer, SIPProvider.getInstance().getRtpHeaderLength(), length);
                        }
                    }
                    // Packets larger than the 1600 byte buffer are not passed on.
                    if (length > 1600) {
                        continue;
                    }

                    ++this.packetCount;

                    // Set up the datagram packet.... send it.
                    packet.setData(buffer);
                    // headerRead plus length is the full RTP packet in buffer: header followed by
                    // payload.
                    packet.setLength(headerRead + length);
                    this.packetSink.receive(packet);

                } else {
                    DebugLog.warn();
                    // Waits briefly so a missing socket does not spin the loop at full speed.
                    Thread.sleep(5);
                }
                // Each normal pass loops here, so the break below is reached only through an
                // exception after running was cleared.
                continue;
            } catch (SocketTimeoutException e) {
                // A read timeout keeps the current socket and reads again.
                if (this.running) {
                    continue;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                if (this.running) {
                    // Bad lengths in a frame make the array copies throw, and that socket is
                    // dropped by going idle until setSocket is called.
                    this.idle = true;
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (this.running) {
                    this.idle = true;
                    continue;
                }
            }
            break;
        }
    }

    /**
     * Shutdown the thread.
     */
    public final void shutdown() {
        // interrupt wakes a thread blocked in wait(), but a blocking read on a java.net.Socket
        // ignores interrupts, so the socket is also closed to unblock it.
        this.running = false;
        interrupt();
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
    MediaPacketBuilder packetReader;
}
