/*
 * Registers the app's two notification channels when the Application starts, before any component
 * can post a notification: a low-importance service channel and a high-importance reminder
 * channel, each named and described from string resources.
 */
package in.beldenex.swifttransfer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class SwiftTransfer extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26 (Android O); on older versions nothing is
        // created and notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                CharSequence name = getString(R.string._channel_name);
                String description = getString(R.string._channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(Const.SERVICE_CHANNEL_ID, name, importance);
                channel.setDescription(description);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // getSystemService can return null; the channel is then simply not created.
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);
            }
            {
                CharSequence name = getString(R.string._reminder_channel_name);
                String description = getString(R.string._reminder_channel_description);
                // High importance lets reminder notifications make sound and appear as heads-up
                // notifications, unlike the low-importance service channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(Const.REMINDER_CHANNEL_ID, name, importance);
                channel.setDescription(description);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
