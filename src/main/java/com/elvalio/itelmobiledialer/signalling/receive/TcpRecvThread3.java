package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class TcpRecvThread3 extends Thread {
  public int connectionId = -1;
  public volatile boolean broken;
  public boolean reading;
  boolean running;
  public volatile Connection connection = null;
  private SIPProvider provider;

  public TcpRecvThread3(SIPProvider provider, String name) {
    super(name);
    this.provider = provider;
    DebugLog.info();
    this.broken = true;
    this.running = true;
    this.reading = false;
  }

  public final void setConnection(Connection socket, int connectionId) {
    DebugLog.info();
    if (this.connection != null) {
      try {
        this.connection.close();
      } catch (Exception unused) {
      }
    }
    try {
      Thread.sleep(5);
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.connection = socket;
    this.connectionId = connectionId;
    try {
      this.connection.setReadTimeout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.broken = false;
    interrupt();
    synchronized (this) {
      notify();
    }
    DebugLog.info();
  }

  public final void shutdown() {
    this.running = false;
    try {
      this.connection.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    interrupt();
    try {
      sleep(100);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void run() {
    ByteArray receiveBuffer = new ByteArray(2000);
    while (SIPProvider.active && this.running) {
      receiveBuffer.reset();
      try {
        if (this.broken || this.connection == null || this.connection.isClosed()) {
          synchronized (this) {
            DebugLog.debug();
            this.reading = false;
            wait();
          }
        }
        DebugLog.debug();
        this.reading = true;
        int total = 0;
        while (total < SIPProvider.getConfig().getHeaderLength()) {
          int r = this.connection.read(receiveBuffer.arr, total, SIPProvider.getConfig().getHeaderLength() - total);
          total += r;
          if (r < 0) {
            throw new Exception(" Invalid data read : read " + r + " Bytes out of " + SIPProvider.getConfig().getHeaderLength());
          }
        }
        this.connection.read(receiveBuffer.arr, 0, 2);
        int len = ((receiveBuffer.arr[0] & 255) << 8) | (receiveBuffer.arr[1] & 255);
        if (len > receiveBuffer.arr.length) {
          throw new Exception(" Invalid data length : " + len + " Bytes exceeds " + receiveBuffer.arr.length);
        }
        receiveBuffer.reset();
        int bodyRead = 0;
        while (bodyRead < len) {
          int r = this.connection.read(receiveBuffer.arr, bodyRead, len - bodyRead);
          bodyRead += r;
          if (r < 0) {
            throw new Exception(" Invalid data read : read " + r + " Bytes out of " + len);
          }
        }
        receiveBuffer.length = len;
        if (SIPProvider.getConfig().getHeaderLength() > 0) {
          SIPProvider.decodePacket(receiveBuffer);
        }
        if (len > 0) {
          this.provider.onPacketReceived(receiveBuffer);
        }
      } catch (SocketTimeoutException e) {
        DebugLog.info();
      } catch (InterruptedException e) {
        DebugLog.info();
      } catch (SocketException e) {
        DebugLog.warn();
        this.broken = true;
        try {
          this.connection.close();
        } catch (Exception ignored) {
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        DebugLog.warn();
        this.broken = true;
        try {
          this.connection.close();
        } catch (Exception ignored) {
        }
      } catch (Exception e) {
        DebugLog.warn();
        this.broken = true;
        try {
          this.connection.close();
        } catch (Exception ignored) {
        }
      }
    }
    this.reading = false;
    DebugLog.warn();
  }
}
