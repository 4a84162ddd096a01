/*
 * Wraps an input stream so that a read hitting a socket timeout is retried instead of failing,
 * with a pause of up to 20 ms between tries. The retrying stops once shutDown sets the stop flag
 * and wakes any paused reader, and the read then throws IOException "Stopped". A running byte
 * count is added to by skip and every read and is returned by getBytesRead.
 */
package net.taldatec.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class MonitorInputStream extends FilterInputStream {
    /**
     * Monitor shared by the retry pauses and shutDown, so shutDown's notifyAll can cut a 20 ms
     * pause short.
     */
    private Object readSem=new Object();
    private boolean stop=false;
    private long bytesRead;
    
    
    public MonitorInputStream(InputStream in) {
        super(in);
        bytesRead=0;
    }

    public long skip(long n) throws IOException {
        // n is replaced by the count actually skipped, which may be less than asked, so only real
        // progress is counted.
        n = super.skip(n);
        bytesRead += n;
        return n;
    }

    public int read(byte b[], int off, int len) throws IOException {
        // Only SocketTimeoutException leads to another try; any other IOException is printed and
        // rethrown at once.
        while (!stop) {
            try {
                int bytes = super.read(b,off,len);
                bytesRead += bytes;
                return bytes;
            } catch (SocketTimeoutException e) {
                synchronized (readSem) {
                    try {
                        // The pause lasts at most 20 ms; an interrupt just ends it early and is
                        // otherwise ignored.
                        readSem.wait(20);
                    } catch (InterruptedException ex) {
                    }
                }
                // Checked right after the pause so a shutDown during it ends the loop without
                // another read attempt.
                if (stop)
                    break;
            }
             catch (IOException ex) {
                 ex.printStackTrace();
                 throw ex;
             }
        }
		// Reached only when stop is set, either before the first try or after a timeout.
		throw new IOException("Stopped");
    }

    public int read(byte b[]) throws IOException {
        while (!stop) {
            try {
                int bytes = super.read(b);
                bytesRead+=bytes;
                return bytes;
            } catch (SocketTimeoutException e) {
                synchronized (readSem) {
                    try {
                        readSem.wait(20);
                    } catch (InterruptedException ex) {
                    }
                }
                if (stop)
                    break;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
		throw new IOException("Stopped");
    }

    public int read() throws IOException {
        
        while (!stop) {
            try {
                int b = super.read();
                // The single-byte read adds exactly one to the count.
                bytesRead++;
                return b;
            } catch (SocketTimeoutException e) {
                synchronized (readSem) {
                    try {
                        readSem.wait(20);
                    } catch (InterruptedException ex) {
                    }
                }
                if (stop)
                    break;
            }
            catch (IOException ex) {
                // Unlike the array reads, this path rethrows without printing the stack trace.
                throw ex;
            }
        }
		throw new IOException("Stopped");
    }

    public void shutDown() {
        // The flag is set before notifying, so a woken reader sees it at its stop check.
        stop=true;
        synchronized (readSem) {
            readSem.notifyAll();
        }
    }
    
    public void close() throws IOException {
        super.close();
    }
    public long getBytesRead() {
        return bytesRead;
    }
    
    
};
