package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.Connection;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.net.SocketTimeoutException;

public final class SslRecvThread extends Thread {
  public volatile Connection connection = null;
  public int connectionId = -1;
  boolean running;
  public volatile boolean idle;
  private SIPProvider provider;

  public SslRecvThread(SIPProvider provider, String name) {
    super(name);
    this.provider = provider;
    DebugLog.info();
    this.idle = true;
    this.running = true;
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
      this.connection.performHandshake(30000);
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.idle = false;
    interrupt();
    synchronized (this) {
      notify();
    }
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
        if (this.idle || this.connection == null || this.connection.isClosed()) {
          synchronized (this) {
            DebugLog.info();
            wait();
          }
        } else {
          receiveBuffer.length = this.connection.readRecord(receiveBuffer.arr);
          if (SIPProvider.getConfig().getHeaderLength() > 0) {
            SIPProvider.decodePacket(receiveBuffer);
          }
          this.provider.onPacketReceived(receiveBuffer);
        }
      } catch (SocketTimeoutException e) {
        DebugLog.info();
      } catch (InterruptedException e) {
        DebugLog.info();
      } catch (Exception e) {
        DebugLog.warn();
        this.idle = true;
        try {
          this.connection.close();
        } catch (Exception closeError) {
          e.printStackTrace();
        }
      }
    }
    DebugLog.warn();
  }
}
