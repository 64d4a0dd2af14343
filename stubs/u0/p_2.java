// Stand-in for the obfuscated notification compat builder, handing on to Notification.Builder.
package u0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

public class p_2 {

    public static class g_2 {

        private final Notification.Builder builder;

        public g_2(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        public g_2 i0(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public g_2 t0(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public g_2 r0(boolean showWhen) {
            builder.setShowWhen(showWhen);
            return this;
        }

        public g_2 G0(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public g_2 k0(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public g_2 N(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public g_2 Q(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        public g_2 R(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        public Notification h() {
            return builder.build();
        }
    }
}
