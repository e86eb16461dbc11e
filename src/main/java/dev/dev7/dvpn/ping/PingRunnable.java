package dev.dev7.dvpn.ping;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Times a reachability check of the address and writes "N ms", or "N/A" where the address can't
 * be reached, into the TextView on the UI thread. A cancelled task does nothing.
 */
public class PingRunnable implements Runnable {
    private static final int TIMEOUT_MS = 3000;

    private final String ip;
    private final TextView pingView;
    private final Activity activity;
    private volatile boolean cancelled = false;

    public PingRunnable(String ip, TextView pingView, Class<InetAddress> addressClass, Activity activity, Context context) {
        this.ip = ip;
        this.pingView = pingView;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        String result;
        try {
            long start = System.nanoTime();
            boolean reachable = InetAddress.getByName(ip).isReachable(TIMEOUT_MS);
            result = reachable ? (System.nanoTime() - start) / 1000000 + " ms" : "N/A";
        } catch (IOException e) {
            result = "N/A";
        }
        String text = result;
        activity.runOnUiThread(() -> {
            if (!cancelled) {
                pingView.setText(text);
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
