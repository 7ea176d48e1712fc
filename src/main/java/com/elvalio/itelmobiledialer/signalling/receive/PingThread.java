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
    DebugLog.info();
    this.paused = false;
    this.running = true;
  }

  public final void shutdown() {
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
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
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
                    int headerByte = 0;
                    while (headerByte < SIPProvider.getConfig().getHeaderLength()) {
                      paddingData.appendByte((RandomUtil.nextInt() % 135) + 1);
                      headerByte++;
                    }
                    byteArray.prepend(paddingData);
                    int packetLen = byteArray.length;
                    byte[] packet = byteArray.arr;
                    int packetOffset = byteArray.offset;
                    for (int i = SIPProvider.getConfig().getHeaderLength(); i < SIPProvider.getConfig().getHeaderLength() + packetLen; i++) {
                      packet[i + packetOffset] = (byte) (packet[packetOffset + (i % SIPProvider.getConfig().getHeaderLength())] ^ packet[packetOffset + i]);
                    }
                  }
                } else if (SIPProvider.getConfig().getHeaderLength() > 0) {
                  SIPProvider.encodePacket(byteArray);
                  byteArray.prepend(SIPProvider.getConfig().HEADER);
                  if (SIPProvider.getConfig().HEADER.getLength() > 3) {
                    byteArray.arr[byteArray.offset + 3] = (byte) (new Random().nextInt(15) + 176);
                  }
                  int paddingLen = RandomUtil.nextInt() % 100;
                  int dataLen = byteArray.length;
                  byte[] data = byteArray.arr;
                  int offset = byteArray.offset;
                  if (paddingLen + dataLen < 2000) {
                    for (int i = dataLen; i < paddingLen + dataLen; i++) {
                      data[offset + i] = (byte) (RandomUtil.nextInt() & 255);
                    }
                    byteArray.length = dataLen + paddingLen;
                  }
                }
                ByteArray dataWithHeader = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                byte[] extraHeader = SIPProvider.getHeaderPrefix();
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                  System.arraycopy(extraHeader, 0, dataWithHeader.arr, 0, extraHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : extraHeader.length);
                  for (int i = extraHeader.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                    dataWithHeader.arr[i] = (byte) (RandomUtil.nextInt() & 255);
                  }
                }
                byteArray.length = ByteEncoder.encode(byteArray.arr, byteArray.offset, byteArray.length);
                dataWithHeader.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((byteArray.length >> 8) & 255);
                dataWithHeader.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (byteArray.length & 255);
                dataWithHeader.length = SIPProvider.getConfig().getHeaderLength() + 2;
                byteArray.prepend(dataWithHeader);
                socket2.getOutputStream().write(byteArray.arr, byteArray.offset, byteArray.length);
                socket2.getOutputStream().flush();
                DebugLog.debug();
              }
              DebugLog.debug();
              int bodyRead = 0;
              int headerRead = 0;
              while (true) {
                if (headerRead >= SIPProvider.getConfig().getHeaderLength()) {
                  break;
                }
                int byteRead = this.socket.getInputStream().read(receiveBuffer.arr, headerRead, SIPProvider.getConfig().getHeaderLength() - headerRead);
                headerRead += byteRead;
                if (byteRead < 0) {
                  break;
                }
              }
              this.socket.getInputStream().read(receiveBuffer.arr, 0, 2);
              int packetLength = ((receiveBuffer.arr[0] & 255) << 8) | (receiveBuffer.arr[1] & 255);
              if (packetLength > receiveBuffer.arr.length) {
                throw new Exception(" Invalid packet length : " + packetLength);
              }
              receiveBuffer.reset();
              while (true) {
                if (bodyRead >= packetLength) {
                  break;
                }
                int byteRead = this.socket.getInputStream().read(receiveBuffer.arr, bodyRead, packetLength - bodyRead);
                bodyRead += byteRead;
                if (byteRead < 0) {
                  break;
                }
              }
              receiveBuffer.length = packetLength;
              receiveBuffer.length = ByteEncoder.decode(receiveBuffer.arr, receiveBuffer.offset, receiveBuffer.length);
              if (SIPProvider.getConfig().getHeaderLength() > 0) {
                SIPProvider.decodePacket(receiveBuffer);
              }
              this.provider.onPacketReceived(receiveBuffer);
              break;
            }
            synchronized (this) {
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
          } catch (Exception e) {
            e.printStackTrace();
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
