/*
 * Runs a task's doInBackground on a shared thread pool and posts the outcome to a handler on the
 * main looper. execute() moves the state from PENDING to RUNNING, stores the arguments in the
 * Worker and submits the FutureTask. The future's done() callback posts message 1 with the result,
 * or message 3 on cancellation. InternalHandler then calls onPostExecute and marks the task
 * FINISHED, or calls the static onCancelled hook.
 */
package com.nordaza;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared pool and delivers the result on the main thread; each instance
 * executes only once.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
	/**
	 * Holds at most 10 waiting tasks. Once the 5 core threads are busy, up to 10 tasks queue,
	 * later ones start extra threads up to 128, and beyond that execute throws
	 * RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
			10);
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		// The compare-and-set loop claims the current count and advances it atomically, so threads
		// are named AsyncTask #1, #2 and so on with no number used twice.
		public final Thread newThread(Runnable runnable) {
			StringBuilder sb = new StringBuilder("AsyncTask #");
			AtomicInteger dec = this.count;
			int value;
			while (true) {
				value = dec.get();
				if (dec.compareAndSet(value, value + 1))
					break;
				dec = this.count;
			}
			return new Thread(runnable,
					sb.append(value).toString());
		}
	};
	/**
	 * Threads above the 5 core threads end after 10 seconds idle.
	 */
	private static final ThreadPoolExecutor sThreadPool = new ThreadPoolExecutor(
			5, 128, 10L, TimeUnit.SECONDS, workQueue, threadFactory);

	private final Worker<Params, Result> worker;
	public final FutureTask<Result> future;

	/**
	 * Volatile because execute() writes it on the calling thread, while the handler sets FINISHED
	 * on the main thread.
	 */
	public volatile Status state;

	protected abstract Object doInBackground(Object... values);

	protected void onPostExecute(Object result) {
		return;
	}

	protected static void onProgressUpdate() {
		return;
	}

	protected static void onCancelled() {
		return;
	}

	public AsyncTaskBase() {
		this.state = Status.PENDING;
		this.worker = new Worker<Params, Result>() {
			@SuppressWarnings("unchecked")
			public final Result call() throws Exception {
				// Lowers the pool thread's priority to background for the duration of the call.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				return (Result) AsyncTaskBase.this.doInBackground(this.params);
			}
		};
		this.future = new FutureTask<Result>(this.worker) {
			@SuppressWarnings("unchecked")
			protected final void done() {
				Message message;
				Result result = null;
				try {
					// get() does not block here, because done() runs only after the future has
					// completed.
					result = get();
				} catch (InterruptedException e) {
					// After an interrupt the result stays null, and it is still delivered as
					// message 1.
					Log.w("StatSevice", e);
				} catch (ExecutionException e) {
					// An exception from doInBackground arrives wrapped in ExecutionException, and
					// its cause is rethrown on the pool thread.
					throw new RuntimeException(
							"An error occured while executing doInBackground()",
							e.getCause());
				} catch (CancellationException e) {
					// On cancellation, message 3 is posted with null data. onPostExecute is not
					// called, and state is left as it was.
					message = handler.obtainMessage(3, new AsyncResult<Result>(
							AsyncTaskBase.this, (Result[]) null));
					message.sendToTarget();
					return;
				} catch (Throwable t) {
					throw new RuntimeException(
							"An error occured while executing doInBackground()",
							t);
				}
				message = handler.obtainMessage(1, new AsyncResult<Result>(
						AsyncTaskBase.this, result));
				message.sendToTarget();
			}
		};
	}

	/**
	 * Only a PENDING task can start. params must be stored on the worker before the future is
	 * submitted, because call() reads them on the pool thread.
	 */
	public final AsyncTaskBase<Params, Progress, Result> execute(Params... params) {
		if (this.state != Status.PENDING) {
			switch (this.state) {
			case RUNNING:
				throw new IllegalStateException(
						"Cannot execute task: the task is already running.");
			case FINISHED:
				throw new IllegalStateException(
						"Cannot execute task: the task has already been executed (a task can be executed only once)");
			}
		}
		this.state = Status.RUNNING;
		this.worker.params = params;
		sThreadPool.execute(this.future);
		return this;
	}

	public static enum Status {
		PENDING, RUNNING, FINISHED,
	}

	/**
	 * Pairs the owning task with its result array; case 1 reads data[0].
	 */
	static final class AsyncResult<Data> {
		final Object[] data;
		final AsyncTaskBase task;

		AsyncResult(AsyncTaskBase task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	abstract static class Worker<Params, Result> implements Callable<Result> {
		Params[] params;
	}

	static final class InternalHandler extends Handler {
		public InternalHandler(Looper mainLooper) {
			super(mainLooper);
		}

		public final void handleMessage(Message m) {
			AsyncResult result = (AsyncResult) m.obj;

			switch (m.what) {
			case 1:
				AsyncTaskBase owner = result.task;
				Object data = result.data[0];
				if (owner.future.isCancelled()) {
					data = null;
				}
				owner.onPostExecute(data);
				// FINISHED is set only after onPostExecute returns, so an execute() call made
				// inside onPostExecute hits the RUNNING branch.
				owner.state = Status.FINISHED;
				break;
			case 2:
				onProgressUpdate();
				break;
			case 3:
				onCancelled();
				break;
			}
			return;
		}
	}

	/**
	 * Bound to the main looper, so handleMessage, and with it onPostExecute, runs on the UI thread
	 * whichever thread posts the message.
	 */
	private static final InternalHandler handler = new InternalHandler(
			Looper.getMainLooper());

}
