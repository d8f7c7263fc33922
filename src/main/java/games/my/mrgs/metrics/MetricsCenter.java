/*
 * Queues metric events on a single background thread, where each is enriched, stored and then
 * checked against the send rule. A batch is sent once 5 events are stored or 5 minutes have passed
 * since the last send, and only while the service is initialized; until then events stay in
 * storage.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MetricsCenter
{
	private final static int MAX_SIZE_TO_SENDING = 5;
	private final static int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

	private static volatile MetricsCenter instance;

	private final MetricEventStorage storage;
	private final Executor executor;
	/**
	 * Starts at 0, so for any current Unix time the first flushIfNeed check passes on time alone.
	 */
	private volatile long lastSentTime;

	MetricsCenter(Context context) {
		lastSentTime = 0;
		executor = Executors.newSingleThreadExecutor();
		storage = new MetricEventStorage(context);
	}

	public static MetricsCenter getInstance() {
		if (instance == null) {
			synchronized (MetricsCenter.class) {
				if (instance == null) {
					instance = new MetricsCenter(MRGService.getAppContext());
				}
			}
		}
		return instance;
	}

	public void addEvent(final MetricEvent event) {
		executor.execute(new Runnable() {
			@Override
			public void run()
			{
				MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>() {

					@Override
					public void accept(MetricEvent enrichedEvent)
					{
						storage.addEvent(enrichedEvent);
						flushIfNeed();
					}
				});
			}
		});
	}

	public void flush() {
		MRGService service = MRGService.getInstance();
		if (service.isInitialized()) {
			// The send time is updated before reading, even when the stored list turns out empty,
			// which restarts the 5-minute window.
			lastSentTime = MRGS.timeUnix();

			List<MetricEvent> events = storage.readAndClear();
			if (events.size() > 0) {
				TransferManager.serviceApi().metrics(events);
			}
		}
	}

	public void flushIfNeed() {
		// Synchronize and prevent race condition
		synchronized (this) {
			if (storage.getCount() >= MAX_SIZE_TO_SENDING
					|| MRGS.timeUnix() >= (lastSentTime + MAX_TIME_TO_SENDING)) {
				flush();
			}
		}
	}
}
