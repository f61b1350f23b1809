package com.velledex.proxyserver;

import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the kernel's socket tables under /proc/net and keeps, per local port, the uid of the app
 * that owns the connection. It reads only while per-app statistics are on (statsByApp, set from
 * the STATS_BY_APP setting) and between start() and stop().
 */
public class ProcReader {
  private static final Logger log = LoggerProvider.INSTANCE.getLogger(ProcReader.class.getSimpleName());
  private static final String PROC_NET = "/proc/net/";
  private static final String[] TABLES = {"tcp", "tcp6", "udp", "udp6"};
  private static final long INTERVAL_MS = 2000;

  /** Whether statistics are kept per app; the reader reads nothing while it is off. */
  public static volatile boolean statsByApp;

  private final Map<Integer, Integer> uidByPort = new ConcurrentHashMap<>();
  private Thread thread;

  public synchronized void start() {
    if (thread != null) {
      return;
    }
    thread = new Thread(this::run, "ProcReader");
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
    uidByPort.clear();
  }

  /** Drops the connections of an app whose uid was removed or reassigned. */
  public void invalidateUid(int uid) {
    Iterator<Integer> uids = uidByPort.values().iterator();
    while (uids.hasNext()) {
      if (uids.next() == uid) {
        uids.remove();
      }
    }
  }

  private void run() {
    while (!Thread.currentThread().isInterrupted()) {
      if (statsByApp) {
        readTables();
      }
      try {
        Thread.sleep(INTERVAL_MS);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** One pass over the tables: each line's local port (hex after ':') and its uid column. */
  private void readTables() {
    for (String table : TABLES) {
      try (BufferedReader reader = new BufferedReader(new FileReader(PROC_NET + table))) {
        reader.readLine();
        String line;
        while ((line = reader.readLine()) != null) {
          String[] fields = line.trim().split("\\s+");
          if (fields.length < 8) {
            continue;
          }
          String local = fields[1];
          int port = Integer.parseInt(local.substring(local.indexOf(':') + 1), 16);
          uidByPort.put(port, Integer.parseInt(fields[7]));
        }
      } catch (IOException | RuntimeException e) {
        log.debug("Cannot read {}{}: {}", PROC_NET, table, e.toString());
      }
    }
  }
}
