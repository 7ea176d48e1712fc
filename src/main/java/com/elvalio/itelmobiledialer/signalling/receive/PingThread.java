package com.elvalio.itelmobiledialer.signalling.receive;

import android.os.Process;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.socket.TcpSocketManager2;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.Socket;
import java.util.Random;

public final class PingThread extends Thread {
  Socket socket = null;
  public int sessionId = -1;
  volatile boolean paused;
  volatile boolean running;
  TcpSocketManager2 connector;
  private SIPProvider provider;

  public PingThread(SIPProvider provider, String name, TcpSocketManager2 connector) {
    super(name);
    this.provider = provider;
    this.connector = connector;
    getName();
    DebugLog.info();
    this.paused = false;
    this.running = true;
  }

  public final void shutdown() {
    getName();
    DebugLog.info();
    this.running = false;
    if (this.socket != null && !this.socket.isClosed()) {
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
    Process.setThreadPriority(-19);
    ByteArray receiveBuffer = new ByteArray(2000);
    while (SIPProvider.active) {
      if (this.running) {
        receiveBuffer.reset();
        try {
          // Waits until a ping may be sent, then connects, pings and reads one reply
          while (true) {
            if (!this.paused && SignallingSolution.isTcpOnly() && !NetworkLogSharingManager.isSharing()) {
              this.socket = TcpSocketManager2.connectSocket(true);
              this.socket.setSoTimeout(90000);
              if (SIPProvider.getConfig().signallingReplySendingAddress.size() == 0) {
                Socket socket2 = this.socket;
                ByteArray paddingData = new ByteArray(1000);
                ByteArray byteArray = new ByteArray(1400);
                byteArray.append("PING2U=").append(this.provider.username).append("\r\n");
                byteArray.append("P=").append(this.provider.password).append("\r\nO=").append(this.provider.operatorCode).append("\r\n").append("ANDROID\r\n");
                byteArray.append("V=").append(SIPProvider.getVersion()).append("\r\n");
                if (!this.provider.imei.isEmpty()) {
                  byteArray.append("IMEI=").append(this.provider.imei).append("\r\n");
                }
                if (SIPProvider.getConfig().useXorEncoding) {
                  if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    int dataLen = byteArray.length;
                    byte[] data = byteArray.arr;
                    int offset = byteArray.offset;
                    int paddingLen = (RandomUtil.nextInt() % 100) + dataLen;
                    if (paddingLen < 1400) {
                      for (int i = dataLen; i < paddingLen; i++) {
                        data[offset + i] = (byte) (RandomUtil.nextInt() & 255);
                      }
                      byteArray.length = paddingLen;
                    }
                    paddingData.reset();
                    int i2 = 0;
                    while (i2 < SIPProvider.getConfig().getHeaderLength()) {
                      paddingData.appendByte((RandomUtil.nextInt() % 135) + 1);
                      i2++;
                    }
                    byteArray.prepend(paddingData);
                    int dataLen2 = byteArray.length;
                    byte[] data2 = byteArray.arr;
                    int offset2 = byteArray.offset;
                    for (int i3 = SIPProvider.getConfig().getHeaderLength(); i3 < SIPProvider.getConfig().getHeaderLength() + dataLen2; i3++) {
                      data2[i3 + offset2] = (byte) (data2[offset2 + (i3 % SIPProvider.getConfig().getHeaderLength())] ^ data2[offset2 + i3]);
                    }
                  }
                } else if (SIPProvider.getConfig().getHeaderLength() > 0) {
                  SIPProvider.encodePacket(byteArray);
                  byteArray.prepend(SIPProvider.getConfig().HEADER);
                  if (SIPProvider.getConfig().HEADER.getLength() > 3) {
                    byteArray.arr[byteArray.offset + 3] = (byte) (new Random().nextInt(15) + 176);
                  }
                  int paddingLen2 = RandomUtil.nextInt() % 100;
                  int dataLen3 = byteArray.length;
                  byte[] data3 = byteArray.arr;
                  int offset3 = byteArray.offset;
                  if (paddingLen2 + dataLen3 < 2000) {
                    for (int i4 = dataLen3; i4 < paddingLen2 + dataLen3; i4++) {
                      data3[offset3 + i4] = (byte) (RandomUtil.nextInt() & 255);
                    }
                    byteArray.length = dataLen3 + paddingLen2;
                  }
                }
                ByteArray dataWithHeader = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                byte[] extraHeader = SIPProvider.getHeaderPrefix();
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                  System.arraycopy(extraHeader, 0, dataWithHeader.arr, 0, extraHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : extraHeader.length);
                  for (int i5 = extraHeader.length; i5 < SIPProvider.getConfig().getHeaderLength(); i5++) {
                    dataWithHeader.arr[i5] = (byte) (RandomUtil.nextInt() & 255);
                  }
                }
                byteArray.length = ByteEncoder.encode(byteArray.arr, byteArray.offset, byteArray.length);
                dataWithHeader.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((byteArray.length >> 8) & 255);
                dataWithHeader.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (byteArray.length & 255);
                dataWithHeader.length = SIPProvider.getConfig().getHeaderLength() + 2;
                byteArray.prepend(dataWithHeader);
                socket2.getOutputStream().write(byteArray.arr, byteArray.offset, byteArray.length);
                socket2.getOutputStream().flush();
                new StringBuilder("Ping sent to ").append(socket2);
                getName();
                DebugLog.debug();
              }
              getName();
              new StringBuilder(" Waiting to receive data from : ").append(this.socket);
              DebugLog.debug();
              int byteRead2 = 0;
              int i6 = 0;
              while (true) {
                if (i6 >= SIPProvider.getConfig().getHeaderLength()) {
                  break;
                }
                int byteRead = this.socket.getInputStream().read(receiveBuffer.arr, i6, SIPProvider.getConfig().getHeaderLength() - i6);
                i6 += byteRead;
                if (byteRead < 0) {
                  break;
                }
              }
              this.socket.getInputStream().read(receiveBuffer.arr, 0, 2);
              int i7 = ((receiveBuffer.arr[0] & 255) << 8) | (receiveBuffer.arr[1] & 255);
              if (i7 > receiveBuffer.arr.length) {
                throw new Exception(" Invalid packet length : " + i7);
              }
              receiveBuffer.reset();
              while (true) {
                if (byteRead2 >= i7) {
                  break;
                }
                int byteRead3 = this.socket.getInputStream().read(receiveBuffer.arr, byteRead2, i7 - byteRead2);
                byteRead2 += byteRead3;
                if (byteRead3 < 0) {
                  break;
                }
              }
              receiveBuffer.length = i7;
              receiveBuffer.length = ByteEncoder.decode(receiveBuffer.arr, receiveBuffer.offset, receiveBuffer.length);
              if (SIPProvider.getConfig().getHeaderLength() > 0) {
                SIPProvider.decodePacket(receiveBuffer);
              }
              this.provider.onPacketReceived(receiveBuffer);
              break;
            }
            synchronized (this) {
              getName();
              DebugLog.debug();
              wait();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            if (this.socket != null && !this.socket.isClosed()) {
              this.socket.close();
            }
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        }
      } else {
        getName();
        DebugLog.warn();
        return;
      }
    }
    getName();
    DebugLog.warn();
  }
}
