package net.syribex.android.bridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.syribex.android.free.bridge.R;

/**
 * Online service that shows a notification while it is running.
 */
public class OnlineService extends Service {
	private NotificationManager notificationManager;
	/**
	 * The string resource id doubles as the notification id, so onDestroy cancels exactly the
	 * notification that showNotification posted.
	 */
	private int startedNotificationId = R.string.online_service_started; // Unique Identification Number for the Notification.
	private final IBinder binder;

	/**
	 * Constructor for the online service.
	 */
	public OnlineService() {
		super();
		// One binder is built per service instance, so every bind gets the same object from
		// onBind.
		binder = new ServiceBinder(this);
	}
	
	/**
	 * On a service bind, this method is called.
	 */
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * When the service is created, we will show the notification
	 */
	@Override
	public void onCreate() {
		// The manager has to be fetched before showNotification runs, because both that method and
		// onDestroy use it.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		System.out.println("Online service started.");
		showNotification();
	}

	/**
	 * The service is being destroyed.
	 */
	public void onDestroy() {
		// Cancel the persistent notification.
		notificationManager.cancel(startedNotificationId);
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		// We'll use the same text for the ticker and the expanded notification
		CharSequence text = "Online service started.";

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.bridgeicon, text, System.currentTimeMillis());

		// No activity is launched when the user selects this notification
		notification.setLatestEventInfo(this, "Online Service", text, null);

		// Send the notification.
		notificationManager.notify(startedNotificationId, notification);
	}
}
