// Stands in for the host app (com.flextv.livestore): its image loading for logos and backdrops.
package com.flextv.livestore.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    static final ExecutorService pool = Executors.newFixedThreadPool(2);
    static final LruCache<String, Bitmap> cache = new LruCache<>(96);
    static final Handler main = new Handler(Looper.getMainLooper());

    // Shows the image at url in view, scaled down to about size pixels; a view reused for another url
    // in the meantime keeps the newer one.
    public static void load(final ImageView view, final String url, final int size) {
        view.setTag(url);
        Bitmap cached = url == null ? null : cache.get(url);
        view.setImageBitmap(cached);
        if (cached != null || url == null || !url.matches("(?i)https?://.+")) return;
        pool.execute(new Runnable() { public void run() {
            final Bitmap bitmap = fetch(url, size);
            if (bitmap != null) cache.put(url, bitmap);
            main.post(new Runnable() { public void run() { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); } });
        }});
    }

    static Bitmap fetch(String url, int size) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
                if (connection.getResponseCode() != 200) return null;
                InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                byte[] data = out.toByteArray(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1; while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) sample *= 2;
                options = new BitmapFactory.Options(); options.inSampleSize = sample;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } finally { connection.disconnect(); }
        } catch (Exception e) { return null; }
    }
}
