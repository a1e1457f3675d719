/*
 * Keeps a cached wall-clock time that a daemon thread refreshes about every 100 ms, so now() reads
 * a volatile field instead of calling System.currentTimeMillis. The singleton and its thread start
 * lazily, through the holder class, on the first now() call.
 */
package com.minofen.openapi.client.utils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MillisecondClock {

    private final long rate = 100L;
    private volatile long now = 0;
    private static volatile boolean isClose = false;

    private MillisecondClock() {
        this.now = System.currentTimeMillis();
        start();
    }

    private static class MillisecondClockHolder {

        public static MillisecondClock instance = new MillisecondClock();

    }

    private static MillisecondClock getInstance() {
        return MillisecondClockHolder.instance;
    }

    private void start() {
        Thread thread = new Thread(() -> {
            // After stop() or an interrupt, the loop runs one last update and then ends. From then
            // on now() keeps returning that frozen value.
            while (!Thread.currentThread().isInterrupted() && !isClose) {
                try {
                    Thread.sleep(rate);
                } catch (InterruptedException e) {
                    log.error("MillisecondClock failed.", e);
                    Thread.currentThread().interrupt();
                }
                now = System.currentTimeMillis();
            }
        }, "MillisecondClock");
        thread.setDaemon(true);
        thread.start();
    }

    public static long now() {
        return getInstance().now;
    }

    public static void stop() {
        isClose = true;
    }
}
