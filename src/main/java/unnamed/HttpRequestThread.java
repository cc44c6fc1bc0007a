/*
 * Runs HTTP requests one at a time on a background thread and hands the response body, or the
 * exception, to a LoadListener. The thread waits on its own monitor. request stores the URL,
 * form-encoded payload and method, then notifies, and run calls performRequest. state can be
 * polled: 0 waiting, 1 connecting and sending, 2 reading, 3 reading finished.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequestThread extends Thread {
    private LoadListener listener;
    private String url;
    private String payload;
    private HttpConnection connection;
    private boolean running;
    private boolean ignoreError;
    public int state;
    private boolean post;

    public HttpRequestThread(LoadListener loadListener) {
        this.listener = loadListener;
        this.running = true;
        this.ignoreError = false;
    }

    /**
     * run holds this object's monitor except while waiting, so request blocks until the worker
     * thread is waiting, and its notify ends that wait.
     */
    public final synchronized void run() {
        while (this.running) {
            try {
                this.state = 0;
                this.wait();
            } catch (InterruptedException interruptedException) {}
            if (!this.running) continue;
            this.performRequest();
        }
    }

    public final synchronized void request(String url, String query, boolean usePost) {
        this.url = url;
        this.payload = query;
        this.ignoreError = false;
        this.post = usePost;
        this.notify();
    }

    private void performRequest() {
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        this.state = 1;
        try {
            String contentType = "application/x-www-form-urlencoded";
            if (this.post) {
                // Connector mode 3 opens for reading and writing, which sending the POST body
                // needs; the GET branch opens read-only with mode 1 and sends the payload as the
                // query string after '?'.
                this.connection = (HttpConnection)Connector.open(this.url, 3, true);
                String value = this.payload;
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", contentType);
                this.connection.setRequestProperty("Content-Length", new StringBuffer().append("").append(value.length()).toString());
                System.out.println(new StringBuffer().append("length = ").append(value.length()).toString());
                outputStream = this.connection.openDataOutputStream();
                byte[] body = value.getBytes();
                outputStream.write(body);
                outputStream.close();
            } else {
                this.connection = (HttpConnection)Connector.open(new StringBuffer().append(this.url).append("?").append(this.payload).toString(), 1, true);
            }
            if (this.connection == null) {
                throw new IOException();
            }
            inputStream = this.connection.openInputStream();
            if (inputStream == null) {
                throw new IOException();
            }
            synchronized (this) {
                try {
                    this.wait(10L);
                }
                catch (Exception exception) {}
            }
            this.state = 2;
            int length = (int)this.connection.getLength();
            // unknown length: read into a 16 KB buffer
            if (length == -1) {
                length = 16384;
            }
            // the buffer grows with the data actually received, up to the announced length
            byte[] data = new byte[Math.min(length, 16384)];
            int total = 0;
            while (total < length) {
                if (total == data.length) {
                    // Example: with an announced length of 40000, the buffer starts at 16384,
                    // grows to 32768 because more than 16384 bytes remain, then grows to exactly
                    // 40000. With an unknown length, the loop stops after 16384 bytes.
                    int size = length - data.length > data.length ? data.length << 1 : length;
                    byte[] grown = new byte[size];
                    System.arraycopy(data, 0, grown, 0, total);
                    data = grown;
                }
                int read = inputStream.read(data, total, data.length - total);
                // A stream that ends early leaves total below length; the array is trimmed below
                // so the listener gets only the bytes received.
                if (read == -1) break;
                total += read;
            }
            this.state = 3;
            inputStream.close();
            this.connection.close();
            if (total < data.length) {
                byte[] trimmed = new byte[total];
                System.arraycopy(data, 0, trimmed, 0, total);
                data = trimmed;
            }
            this.listener.onLoaded(data);
        }
        catch (Exception exception) {
            // With ignoreError set, the failure is dropped without a callback; either way the flag
            // is cleared for the next request.
            if (!this.ignoreError) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (this.connection != null) {
                        this.connection.close();
                    }
                }
                catch (IOException iOException) {}
                this.listener.onError(exception);
            }
            this.ignoreError = false;
        }
        // The catch above tests connection for null before closing, so clearing it here keeps a
        // later failure from touching a finished connection.
        this.connection = null;
    }
}
