package dev.dev7.dvpn.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpRequestWrapper {

    /**
     * Fetches and decodes the image off the main thread and sets it on the view on the UI thread.
     * A failed fetch leaves the view as it is.
     */
    public static void LoadImageFromURL(Activity activity, String url, ImageView imageView) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                byte[] image = request(url, null);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap != null) {
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Sends a GET, or a POST of the JSON body where one is given, and returns the response's body.
     */
    public static byte[] request(String url, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
