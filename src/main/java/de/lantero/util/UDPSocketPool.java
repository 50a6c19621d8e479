/*
 * Hands out UDP sockets bound to ports 1024 to 65535, scanning round-robin from a shared cursor
 * that remembers where the last search stopped. A static table marks ports below 1024 as never
 * tried, marks a port whose bind fails as not free so later scans skip it, and lets freeSocket
 * mark a socket's port free again. Both methods are synchronized on the class, so the cursor and
 * table change together.
 */
package de.lantero.util;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Category;

public class UDPSocketPool {
  static Category CAT = Category.getInstance(UDPSocketPool.class.getName());
  static final byte PORT_NOT_FREE = 0;
  static final byte PORT_FREE = 1;
  static final byte PORT_USED = 2;
  static byte[]  PortUsed = new byte[65536];
  static int FirstFreeSocket = 1024;
  static int CurrentFreeSocket = FirstFreeSocket;
  static {
    int cnt;
    for (cnt = 0; cnt < FirstFreeSocket; cnt++) {
      PortUsed[cnt] = PORT_NOT_FREE;
    }
    for (;cnt < 65536; cnt++) {
      PortUsed[cnt] = PORT_FREE;
    }
  }
  public static synchronized DatagramSocket getSocket() {
    // startSocket records where the scan began; one full lap without a successful bind returns
    // null.
    int startSocket = CurrentFreeSocket;
    for (;;) {
      if (PORT_FREE == PortUsed[CurrentFreeSocket]) {
        DatagramSocket dgram = null;
        try {
          dgram = new DatagramSocket(CurrentFreeSocket);
          // The cursor moves past the port just handed out, wrapping from 65535 to 1024.
          CurrentFreeSocket++;
          if (65536 == CurrentFreeSocket) {
            CurrentFreeSocket = FirstFreeSocket;
          }
          return dgram;
        } catch (SocketException e) {
          // A port that fails to bind stays skipped until freeSocket releases a socket on that
          // port.
          PortUsed[CurrentFreeSocket++] = PORT_NOT_FREE;
          if (65536 == CurrentFreeSocket) {
            CurrentFreeSocket = FirstFreeSocket;
          }
          if (startSocket == CurrentFreeSocket) {
            return null;
          }
        }
      } else {
        CurrentFreeSocket++;
        if (65536 == CurrentFreeSocket) {
          CurrentFreeSocket = FirstFreeSocket;
        }
        if (startSocket == CurrentFreeSocket) {
          return null;
        }
      }
    }
  }
  public static synchronized void freeSocket(DatagramSocket d) {
    // Only the table entry changes; the socket itself is left open.
    PortUsed[d.getLocalPort()] = PORT_FREE;
  }
}
