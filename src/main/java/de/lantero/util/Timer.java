/*
 * Daemon thread that wakes about every Ticks milliseconds and calls notifyAll on each registered
 * object, which releases threads waiting on those objects. Each cycle measures its own duration
 * and shortens the next wait by any overrun.
 */
package de.lantero.util;

import java.util.Vector;

public class Timer extends Thread {
  protected long Ticks       = 0;
  protected long correctedTicks = 0;
  protected Vector ObjList    = new Vector(2,2);

  public Timer(long ticks) {
    Ticks = ticks;
    setDaemon(true);
  }
  public void run() {
    long startTime, endTime;
    long elapsed;
    Object timerObj = new Object();
    setPriority(Thread.MAX_PRIORITY);
    correctedTicks = Ticks;
    for (;;) {
      synchronized (timerObj) {
        startTime = System.currentTimeMillis();
        try {
          timerObj.wait(correctedTicks);
        } catch (InterruptedException ie) {
        }
        int cnt = 0;
        while (cnt < ObjList.size()) {
          Object o = ObjList.elementAt(cnt);
          // notifyAll requires holding the object's monitor.
          synchronized (o) {
            try {
              o.notifyAll();
            } catch (Exception e) {
            }
            cnt++;
          }
        }
        endTime = System.currentTimeMillis();
        elapsed = endTime-startTime;
        // compensate the time spent notifying for the next wait
        correctedTicks += Ticks-elapsed;
        // Add whole periods until the wait is at least 1 ms, since wait(0) never times out; e.g.
        // Ticks 10 and corrected -3 gives 7.
        while (1 > correctedTicks) {
          correctedTicks += Ticks;
        }
      }
    }
  }
  public void addThreadObject(Object o) {
    ObjList.addElement(o);
  }
}
