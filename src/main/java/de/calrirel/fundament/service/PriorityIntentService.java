package de.calrirel.fundament.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Works exactly the same than IntentService, but it handles the intents
 * depending on the priority. This priority is specified by setting the
 * EXTRA_PRIORITY on the Intents passed to startService().
 * 
 * This Class also has the setIntentRedelivery method, which works just
 * like the one in IntentService.
 */
public abstract class PriorityIntentService extends Service {
	
	public static final String EXTRA_PRIORITY = "priority";
	public static final int	EXTRA_PRIORITY_NORMAL = 0;
	public static final int EXTRA_PRIORITY_HIGH = 1;
	
	
	private String mName;
	private boolean mRedelivery;
	
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	/** The latest start id handled so far, read and written on the worker thread only. */
	private int mLastStartId;
	
	/**
	 * Start requests wait here ordered by priority; the handler message only signals that one item
	 * is ready to take.
	 */
	private PriorityBlockingQueue<QueueItem> mQueue;
	
	public PriorityIntentService(String name) {
		super();
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		HandlerThread thread = new HandlerThread(mName);
		thread.start();
		
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mQueue = new PriorityBlockingQueue<PriorityIntentService.QueueItem>();
	}

	@Override
	public void onDestroy() {
		// Items still queued are dropped when the looper quits.
		mServiceLooper.quit();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		QueueItem item = new QueueItem();
		item.mIntent = intent;
		item.mStartId = startId;
		
		// Intents without the extra count as normal priority; higher numbers run earlier.
		int priority = intent.getIntExtra(EXTRA_PRIORITY, EXTRA_PRIORITY_NORMAL);
		item.mPriority = priority;
		
		mQueue.add(item);
		
		// One message per start request, so each message takes exactly one item and take() never
		// blocks for long.
		mServiceHandler.sendEmptyMessage(0);
	}
	
	/**
	 * You should not override this method for your IntentService. Instead, override onHandleIntent, which the system calls when the IntentService receives a start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_REDELIVER_INTENT makes the system resend the intent if the process is killed
		// before it finishes.
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				QueueItem item = mQueue.take();
				onHandleIntent(item.mIntent);
				// Higher priorities run first, so the latest start id handled is kept; stopSelf with
				// it does not stop the service when a newer start arrives after this check.
				mLastStartId = Math.max(mLastStartId, item.mStartId);
				if (mQueue.isEmpty()) stopSelf(mLastStartId);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing 
	 * happens on a worker thread that runs independently from other application logic. So, if this code takes a long time, it will hold 
	 * up other requests to the same PriorityIntentService, but it will not hold up anything else. When all requests have been handled, 
	 * the service stops itself, so you should not call stopSelf().
	 */
	protected abstract void onHandleIntent(Intent intent);
	
	/**
	 * Here is the queue item to be queued.
	 */
	private final class QueueItem implements Comparable<QueueItem> {
		Intent mIntent;
		int mStartId;
		int mPriority;

		@Override
		public int compareTo(QueueItem another) {
			// higher priority first, then in start order
			if (mPriority > another.mPriority) return -1;
			if (mPriority < another.mPriority) return 1;
			if (mStartId < another.mStartId) return -1;
			return 1;
		}
	}
}
