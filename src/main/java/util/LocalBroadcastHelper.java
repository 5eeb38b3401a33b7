package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * In-process broadcasts: receivers registered here get the intents sent here, on the main thread,
 * and nothing leaves the app.
 */
public class LocalBroadcastHelper {

	private static LocalBroadcastHelper instance = null;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private final ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();

	private LocalBroadcastHelper(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized LocalBroadcastHelper getInstance(Context context) {
		if (instance == null)
			instance = new LocalBroadcastHelper(context);
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	/** Removes every registration of the receiver; an unknown receiver is ignored. */
	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	/** Delivers the intent to each receiver whose filter has its action. */
	public synchronized void sendBroadcast(final Intent intent) {
		for (int i = 0; i < receivers.size(); i++) {
			if (intent.getAction() != null && filters.get(i).hasAction(intent.getAction())) {
				final BroadcastReceiver receiver = receivers.get(i);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (LocalBroadcastHelper.this) {
							if (!receivers.contains(receiver))
								return;
						}
						receiver.onReceive(appContext, intent);
					}
				});
			}
		}
	}
}
