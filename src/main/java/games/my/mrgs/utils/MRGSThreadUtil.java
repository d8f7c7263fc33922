/*
 * Runs work off the main thread and delivers results back onto it. Background runnables go to a
 * lazily built fixed-size pool that holds at most 50 waiting tasks; when that queue is full, the
 * task is logged and dropped. Callable tasks are wrapped so that their value, or an empty Optional
 * on exception, reaches the callback through one shared main-looper handler. getExecutor
 * separately hands out a single lazily created single-thread executor.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MRGSThreadUtil {
	private static final String LOG_PREFIX = "[ThreadPool] ";

	private static final int QUEUE_CAPACITY = 50;
	private static final int POOL_ALIVE_TIME_SEC = 5;
	/**
	 * Core and maximum sizes match, so the pool runs at most one thread per available processor;
	 * on 8 cores, 8 tasks run and up to 50 more wait.
	 */
	private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
	private static final int POOL_MAX_SIZE = POOL_CORE_SIZE;

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private static ThreadPoolExecutor mExecutor = null;
	private static Executor mBackgroundExecutor = null;

	/**
	 * Synchronized so that concurrent first calls all receive the same executor instance.
	 */
	public static synchronized Executor getExecutor() {
		if (mBackgroundExecutor == null) {
			mBackgroundExecutor = Executors.newSingleThreadExecutor();
		}
		return mBackgroundExecutor;
	}

	/**
	 * Lazily creates the bounded background thread pool.
	 */
	static synchronized boolean initThreadPool() {
		if (mExecutor == null) {
			// Any Throwable from construction is logged and turned into false, which makes
			// invokeInBackground skip submission.
			try {
				mExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE, POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS,
						new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY));
			} catch (Throwable e) {
				MRGSLog.error(LOG_PREFIX + "Thread pool Init failed", e);
				return false;
			}
		}
		return true;
	}

	public static synchronized void invokeInBackground(@NonNull final Runnable runnable) {
		// The capacity check and execute both run under the class lock, so no other call through
		// this method can fill the queue in between; workers only drain it.
		if (initThreadPool() && (mExecutor.getQueue().remainingCapacity() > 0)) {
			mExecutor.execute(runnable);

			MRGSLog.d(String.format(Locale.ENGLISH, LOG_PREFIX + "Current size: %d. "
							+ "Active threads count: %d. Blocking queue remaining capacity: %d",
					mExecutor.getPoolSize(),
					mExecutor.getActiveCount(),
					mExecutor.getQueue().remainingCapacity()));
		} else {
			MRGSLog.error(LOG_PREFIX +
					"Thread pool blocking queue is full. Something went wrong...");
		}
	}

	public static <T> void invokeInBackground(@NonNull final Callable<T> callable,
			@NonNull final MRGSAction<T> result) {
		// The callback always runs on the main thread, even when the task throws.
		invokeInBackground(new MainThreadResult<T>(callable, result));
	}

	@Deprecated
	public static void invokeInUiThread(final Runnable runnable) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(runnable);
	}


	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static void runOnUiThread(@NonNull Runnable runnable) {
		// On the main thread the runnable runs inline before this returns; otherwise it is queued
		// and runs later.
		if (!isMainThread()) {
			uiHandler.post(runnable);
		} else {
			runnable.run();
		}
	}

	public static void sleepSilently(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			MRGSLog.error(LOG_PREFIX + " sleep exception", e);
		}
	}

	private static class MainThreadResult<T> implements Runnable {
		@NonNull
		private final Callable<T> task;
		@NonNull
		private final MRGSAction<T> result;

		MainThreadResult(@NonNull Callable<T> task, @NonNull MRGSAction<T> result) {
			this.task = task;
			this.result = result;
		}

		@Override
		public void run() {
			try {
				final T value = task.call();
				// A null result becomes an empty Optional, the same value sent on failure, so the
				// callback cannot tell the two apart.
				uiHandler.post(() -> result.execute(Optional.ofNullable(value)));
			} catch (Exception e) {
				MRGSLog.error("MRGSThreadUtil error", e);
				uiHandler.post(() -> result.execute(Optional.empty()));
			}
		}
	}

	/**
	 * Callback that receives a background result on the main thread.
	 */
	public interface MRGSAction<T> {
		void execute(Optional<T> result);
	}
}
