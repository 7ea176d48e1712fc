package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.protocol.builder.HttpEncoder;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketRecvThread extends Thread {
  public int connectionId = -1;
  public volatile boolean paused;
  public Socket socket = null;
  boolean pending = false;
  volatile boolean running;
  boolean connected = true;
  PacketListener handler;
  private SIPProvider provider;

  public SocketRecvThread(SIPProvider provider, String name, PacketListener handler) {
    super(name);
    this.provider = provider;
    this.handler = handler;
    this.pending = false;
    DebugLog.info();
    this.paused = true;
    this.running = true;
  }

  public final void setSocket(Socket socket, int connectionId) {
    synchronized (this) {
      DebugLog.info();
      if (this.socket != null && !this.socket.isClosed()) {
        this.connected = false;
        try {
          this.socket.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
        this.socket = null;
      }
      try {
        sleep(5);
      } catch (Exception unused) {
      }
      this.socket = socket;
      this.connectionId = connectionId;
      this.paused = false;
      synchronized (this) {
        notify();
      }
      this.connected = true;
      DebugLog.info();
    }
  }

  public final void disconnect() {
    DebugLog.info();
    this.paused = true;
    if (this.socket != null && !this.socket.isClosed()) {
      this.connected = false;
      try {
        this.socket.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.socket = null;
    }
  }

  public final void terminate() {
    DebugLog.info();
    this.running = false;
    if (this.socket != null && !this.socket.isClosed()) {
      this.connected = false;
      try {
        this.socket.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      this.socket = null;
    }
    synchronized (this) {
      notify();
    }
    interrupt();
  }

  @Override
  public final void run() {
    ByteArray receiveBuffer = new ByteArray(2000);
    while (SIPProvider.active) {
      if (this.running) {
        receiveBuffer.reset();
        try {
          if (this.paused || this.socket == null || this.socket.isClosed()) {
            synchronized (this) {
              DebugLog.debug();
              wait();
            }
          }
          DebugLog.debug();
          int byteRead = 0;
          int headerRead = 0;
          if (SIPProvider.getConfig().getCurrentSignalingExtension().equals("504")) {
            byteRead = HttpEncoder.readPacket(this.socket.getInputStream(), receiveBuffer.arr);
            receiveBuffer.length = byteRead;
          } else {
            while (true) {
              if (headerRead >= SIPProvider.getConfig().getHeaderLength()) {
                break;
              }
              int readCount = this.socket.getInputStream().read(receiveBuffer.arr, headerRead, SIPProvider.getConfig().getHeaderLength() - headerRead);
              headerRead += readCount;
              if (readCount < 0) {
                break;
              }
            }
            HttpEncoder.readFully(this.socket.getInputStream(), receiveBuffer.arr, 0, 2);
            int packetSize = ((receiveBuffer.arr[0] & 255) << 8) | (receiveBuffer.arr[1] & 255);
            if (packetSize > receiveBuffer.arr.length) {
              throw new Exception(" Invalid packet length : " + packetSize);
            }
            receiveBuffer.reset();
            int bodyRead = 0;
            while (true) {
              if (bodyRead < packetSize) {
                int readCount = this.socket.getInputStream().read(receiveBuffer.arr, bodyRead, packetSize - bodyRead);
                bodyRead += readCount;
                if (readCount < 0) {
                  break;
                }
              } else {
                break;
              }
            }
            receiveBuffer.length = packetSize;
            if (DialerService.encodingType == 103) {
              receiveBuffer.length = ByteEncoder.decode(receiveBuffer.arr, receiveBuffer.offset, receiveBuffer.length);
            }
            byteRead = packetSize;
          }
          this.connected = true;
          if (SIPProvider.getConfig().getHeaderLength() > 0) {
            SIPProvider.decodePacket(receiveBuffer);
          }
          if (byteRead > 0) {
            this.provider.onPacketReceived(receiveBuffer);
          }
        } catch (SocketTimeoutException e) {
          this.connected = true;
        } catch (ArrayIndexOutOfBoundsException e) {
          this.paused = true;
          this.connected = true;
        } catch (Exception e) {
          e.printStackTrace();
          this.paused = true;
        } finally {
          // With a handler attached, the socket is closed after every read attempt
          if (this.handler != null && this.connected) {
            try {
              if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            DebugLog.warn();
          }
        }
      } else {
        DebugLog.warn();
        return;
      }
    }
    DebugLog.warn();
  }
}
