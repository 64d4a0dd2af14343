// Stand-in for the obfuscated compat helper that starts a service in the foreground.
package w0;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class e {

    public static void u(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
