/*
 * Provides a small AsyncTask-style base class. A subclass implements doInBackground; the
 * constructor wraps it in a Callable and a FutureTask whose done() posts a result message to a
 * handler on the main looper. That handler calls onPostExecute and marks the task FINISHED, or
 * calls onCancelled after a cancellation. All tasks share one static thread pool. The caller sets
 * worker.args and submits future to executor itself, because nothing in the class submits it.
 */
package com.nordaza;

import android.content.Context;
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

public abstract class StatAsyncTask<Params, Progress, Result> {

    public Context context = null;
    public volatile Status status;
    public final WorkerCallable<Params, Result> worker;
    public final FutureTask<Result> future;
    /**
     * Bounded to 10 waiting tasks. The pool adds threads beyond the 5 core threads only when this
     * queue is full. With 15 busy tasks, 5 run and 10 wait, and a 16th starts a sixth thread.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        // Threads are numbered from 1 in creation order across the whole process.
        public final Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + this.count.getAndIncrement());
        }
    };
    /**
     * Threads above the 5 core ones end after 10 idle seconds. Once 128 threads are busy and the
     * queue is full, ThreadPoolExecutor's default policy rejects new work with
     * RejectedExecutionException.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 10L, TimeUnit.SECONDS, workQueue, threadFactory);
    /**
     * Bound to the main looper when the class loads, so onPostExecute and onCancelled run on the
     * main thread.
     */
    private static final StatAsyncTask.InternalHandler handler = new StatAsyncTask.InternalHandler(Looper.getMainLooper());

    protected static void onPreExecute() {
    }

    public abstract Object doInBackground(Object... params);

    protected static void onCancelled() {
    }
    public void onPostExecute(Object obj) {

    }

    public StatAsyncTask() {
        this.status = Status.PENDING;
        this.worker = new WorkerCallable<Params, Result>() {
            @SuppressWarnings("unchecked")
            public final Result call() throws Exception {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // The caller-filled args array is passed as the varargs array and the result is
                // cast unchecked to Result.
                return (Result) StatAsyncTask.this.doInBackground(this.args);
            }
        };
        this.future = new FutureTask(this.worker) {
            // Runs on the thread that completed the future: the pool thread on a normal finish, or
            // the cancelling thread after cancel.
            protected final void done() {
                Object result = null;

                try {
                    result = this.get();
                } catch (InterruptedException e) {
                    // After an interrupt, result stays null and execution falls through, so
                    // onPostExecute still runs with null.
                    Log.w("StatSevice", e);
                } catch (ExecutionException e) {
                    // Failures in doInBackground are rethrown on the pool thread; no message is
                    // posted for them.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // A cancellation posts message 3 with a null data array and returns before the
                    // success message.
                    StatAsyncTask.handler.obtainMessage(3, new StatAsyncTask.TaskResult(StatAsyncTask.this, (Object[]) null)).sendToTarget();
                    return;
                } catch (Throwable e) {
                    throw new RuntimeException("An error occured while executing doInBackground()", e);
                }

                // Message 1 carries the result as the single data element that handleMessage reads
                // at index 0.
                StatAsyncTask.handler.obtainMessage(1, new StatAsyncTask.TaskResult(StatAsyncTask.this, result)).sendToTarget();
            }
        };
    }

    public static enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    static final class TaskResult<Data> {
        final StatAsyncTask task;
        final Data[] data;

        TaskResult(StatAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    static final class InternalHandler extends Handler {
        public final void handleMessage(Message message) {
            StatAsyncTask.TaskResult result = (StatAsyncTask.TaskResult)message.obj;
            switch(message.what) {
                case 1:
                    // A future that reports cancellation hands null to onPostExecute instead of
                    // the stored result.
                    result.task.onPostExecute(result.task.future.isCancelled()?null:result.data[0]);
                    result.task.status = StatAsyncTask.Status.FINISHED;
                    return;
                case 2:
                    // Nothing here posts message 2; onPreExecute is static, so this always calls
                    // the base empty version.
                    StatAsyncTask.onPreExecute();
                    return;
                default:
                    return;
                case 3:
                    // onCancelled is static, so calling it through the task resolves to
                    // StatAsyncTask.onCancelled whatever the subclass.
                    result.task.onCancelled();
            }
        }

        public InternalHandler(Looper looper) {
            super(looper);
        }
    }

    public abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        /**
         * Must be set before the future runs; call() reads it on the pool thread.
         */
        public Object[] args;

        private WorkerCallable() {
        }
    }
}
