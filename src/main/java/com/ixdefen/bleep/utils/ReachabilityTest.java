/*
 * A caller executes the task. doInBackground opens a fresh socket and returns true once connect
 * succeeds, or false on any IOException, a timeout included. onPostExecute then calls exactly one
 * of the two callback methods on the main thread.
 */
package com.ixdefen.bleep.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection to host:port in the background and reports on the main thread whether it
 * opened within the timeout.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onReachabilityTestPassed();
        void onReachabilityTestFailed();
    }

    private final String host;
    private final int port;
    private final int timeoutMillis;
    private final Callback callback;

    public ReachabilityTest(Context context, String host, int port, int timeoutMillis, Callback callback) {
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A new socket is made on every run and closed in the finally block whether connect
        // succeeded or threw.
        Socket socket = new Socket();
        try {
            // As Socket.connect defines it, a timeoutMillis of zero waits without limit.
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean reachable) {
        if (reachable) {
            callback.onReachabilityTestPassed();
        } else {
            callback.onReachabilityTestFailed();
        }
    }
}
