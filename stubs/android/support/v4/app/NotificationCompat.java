// Stand-in for the minified support-library NotificationCompat; its Builder builds through
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {

        private Notification.Builder builder;

        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        /** Content title. */
        public Builder b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Small icon. */
        public Builder c(int iconResId) {
            builder.setSmallIcon(iconResId);
            return this;
        }

        /** Ticker text. */
        public Builder a(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        /** Custom content view. */
        public Builder a(RemoteViews contentView) {
            builder.setContent(contentView);
            return this;
        }

        /** Auto-cancel. */
        public Builder b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Accent colour; only from API 21. */
        public Builder a(int color) {
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setColor(color);
            }
            return this;
        }

        /** Priority. */
        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Ongoing. */
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
