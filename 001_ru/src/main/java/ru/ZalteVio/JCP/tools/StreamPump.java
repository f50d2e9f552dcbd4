/*
 * Copies an input stream to an output stream in 4 KB chunks until end of input or an I/O error,
 * then wakes any thread waiting in finish(). Neither stream is closed.
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Перекачка потока ввода в поток вывода в отдельной нити. */
public class StreamPump implements Runnable {

    private final InputStream in;
    private final OutputStream out;
    private boolean finished = false;

    public StreamPump(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void run() {
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                // Locking on out keeps each chunk whole when several pumps share one output
                // stream.
                synchronized (out) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            JCPLogger.ignoredException(e);
        } finally {
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        }
    }

    /** Ждёт конца потока ввода. */
    public synchronized void finish() throws InterruptedException {
        // The loop guards against spurious wakeups.
        while (!finished) {
            wait();
        }
    }
}
