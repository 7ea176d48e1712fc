package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class TcpBufferedRecvThread extends Thread {
  public int connectionId;
  public volatile boolean broken;
  public volatile PseudoTlsSocket connection;
  boolean running;
  private SIPProvider provider;

  public TcpBufferedRecvThread(SIPProvider provider, String name) {
    super(name);
    this.provider = provider;
    this.connectionId = -1;
    this.broken = true;
    this.running = true;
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
    DebugLog.warn();
  }
}
