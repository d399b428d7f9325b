package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the support library's NotificationCompat, with the Builder members that
 * NotificationController calls under their obfuscated names. Each hands on to
 * android.app.Notification.Builder, so a real Notification comes back.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Ticker text. */
        public Builder i(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Content text. */
        public Builder h(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Time shown. */
        public Builder t(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Priority. */
        @SuppressWarnings("deprecation")
        public Builder j(int priority) {
            builder.setPriority(priority);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Small icon. */
        public Builder p(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content intent. */
        public Builder g(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
