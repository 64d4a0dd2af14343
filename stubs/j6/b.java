// Stand-in for the obfuscated image loader: b.E(context).u().q(url).A1(target) reads the URL off
// the main thread, decodes it into a Bitmap and hands it to the target on the main looper.
// A failed load delivers nothing.
package j6;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import j7.e;

public class b {

    private String url;

    public static b E(Context context) {
        return new b();
    }

    /** Asks for a Bitmap. */
    public b u() {
        return this;
    }

    public b q(String url) {
        this.url = url;
        return this;
    }

    public void A1(final e<Bitmap> target) {
        final String source = url;
        new Thread(() -> {
            try (InputStream in = new URL(source).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(() -> target.b(bitmap, null));
                }
            } catch (Exception ignored) {
                // A failed load delivers nothing.
            }
        }).start();
    }
}
