package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** AsyncTask-like task class with its own executors. */
public abstract class BackgroundTask<Params, Progress, Result> {

	/**
	 * Names the parallel executor's threads "AsyncTask #1", "#2" and so on, counted across all
	 * tasks.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {

		private final AtomicInteger threadCount = new AtomicInteger(1);

		@Override
		public Thread newThread(final Runnable runnable) {
			return new Thread(runnable, "AsyncTask #" + threadCount.getAndIncrement());
		}
	};

	/* Work queue of the parallel executor. */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);

	/**
	 * An {@link Executor} that can be used to execute tasks in parallel.
	 */
	public static final Executor threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
			workQueue, threadFactory);

	/**
	 * An {@link Executor} that executes tasks one at a time in serial order.
	 */
	public static final Executor serialExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The handler binds to the main looper, and every result and progress callback runs there.
	 */
	private static final InternalHandler handler = new InternalHandler();

	/**
	 * execute() uses the single-thread executor, so tasks run one at a time unless
	 * executeOnExecutor picks threadPoolExecutor. That pool runs 5 core threads and queues 10 more
	 * tasks. It then grows to 128 threads and rejects any task beyond that.
	 */
	private static volatile Executor defaultExecutor = serialExecutor;

	public enum Status2 {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that the task has finished.
		 */
		FINISHED,
	}

	private volatile Status2 status = Status2.PENDING;

	/**
	 * Set as soon as the worker starts, so done() posts a result only for tasks cancelled before
	 * they ran.
	 */
	private final AtomicBoolean taskInvoked = new AtomicBoolean();

	private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {

		@Override
		public Result call() throws Exception {
			taskInvoked.set(true);

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// The result is posted from the worker thread; done() then sees taskInvoked set and
			// does not post again.
			return postResult(doInBackground(params));
		}
	};

	private final FutureTask<Result> future = new FutureTask<Result>(worker) {
		@Override
		protected void done() {
			try {
				final Result result = get();

				postResultIfNotInvoked(result);

			} catch (final InterruptedException e) {
				Log.w("AsyncTask", e);
			} catch (final ExecutionException e) {
				// Exceptions from doInBackground are rethrown on the executor thread, and no
				// callback is delivered for this task.
				throw new RuntimeException("An error occured while executing doInBackground()",
						e.getCause());
			} catch (final CancellationException e) {
				// A task cancelled before it started still gets onTaskCancelled, with a null
				// result.
				postResultIfNotInvoked(null);
			} catch (final Throwable t) {
				throw new RuntimeException("An error occured while executing doInBackground()", t);
			}
		}
	};

	private void postResultIfNotInvoked(final Result result) {
		final boolean wasTaskInvoked = taskInvoked.get();
		if (!wasTaskInvoked) {
			postResult(result);
		}
	}

	private Result postResult(final Result result) {
		// Message code 1 marks a final result for handleMessage.
		handler.obtainMessage(1, new TaskResult<>(this, result)).sendToTarget();
		return result;
	}

	/**
	 * Runs before {@link #doInBackground}, on the thread that executes the task.
	 *
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	protected void onPreExecute() {}

	/**
	 * Override this method to perform a computation on a background thread. The specified parameters
	 * are the parameters passed to {@link #execute} by the caller of this task.
	 *
	 * @param params The parameters of the task.
	 * @return A result, defined by the subclass of this task.
	 * @see #onPreExecute()
	 * @see #onPostExecute
	 */
	protected abstract Result doInBackground(final Params... params);

	/**
	 * Runs on the handler's thread after {@link #doInBackground}. The specified result is the value
	 * returned by {@link #doInBackground}.
	 *
	 * @param result The result of the operation computed by {@link #doInBackground}.
	 * @see #onPreExecute
	 * @see #doInBackground
	 * @see #onTaskCancelled(Object)
	 */
	protected void onPostExecute(final Result result) {}

	/**
	 * Runs on the handler's thread when a progress message is delivered.
	 *
	 * @param values The values indicating progress.
	 * @see #doInBackground
	 */
	protected void onProgressUpdate(final Progress... values) {}

	/**
	 * Runs on the handler's thread instead of {@link #onPostExecute} when the task was cancelled,
	 * and invokes {@link #onCancelled()}.
	 *
	 * @param result The result returned by the cancelled {@link #doInBackground}.
	 */
	protected void onTaskCancelled(final Result result) {
		onCancelled();
	}

	/**
	 * Invoked by {@link #onTaskCancelled} after the task was cancelled.
	 *
	 * @see #cancel(boolean)
	 * @see #isCancelled()
	 */
	protected void onCancelled() {}

	/** Returns <tt>true</tt> if this task was cancelled before it completed normally. */
	public final boolean isCancelled() {
		return future.isCancelled();
	}

	/**
	 * Attempts to cancel execution of this task.
	 *
	 * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this task should be
	 *        interrupted; otherwise, in-progress tasks are allowed to complete.
	 * @return <tt>false</tt> if the task could not be cancelled, typically because it has already
	 *         completed; <tt>true</tt> otherwise.
	 * @see #isCancelled()
	 */
	@SuppressWarnings("UnusedReturnValue")
	public final boolean cancel(final boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	/**
	 * Executes the task with the specified parameters on the default executor.
	 *
	 * @param params The parameters of the task.
	 * @return This instance.
	 * @throws IllegalStateException If the task is already running or has already finished.
	 * @see #executeOnExecutor(Executor, Object[])
	 */
	@SuppressWarnings("UnusedReturnValue")
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		return executeOnExecutor(defaultExecutor, params);
	}

	/**
	 * Executes the task with the specified parameters on the given executor.
	 *
	 * @param params The parameters of the task.
	 * @return This instance.
	 * @throws IllegalStateException If the task is already running or has already finished.
	 * @see #execute(Object[])
	 */
	@SuppressWarnings("UnusedReturnValue")
	public final BackgroundTask<Params, Progress, Result> executeOnExecutor(final Executor exec,
			final Params... params) {
		String exception_message;
		switch (status) {
			case RUNNING:
				exception_message = "Cannot execute task: the task is already running.";
				throw new IllegalStateException(exception_message);
			case FINISHED:
				exception_message = "Cannot execute task: the task has already been "
						+ "executed (a task can be executed only once)";
				throw new IllegalStateException(exception_message);
			default:
				break;
		}
		// Status becomes RUNNING before onPreExecute, which runs on the caller's thread. Params
		// are set before submission so the worker sees them.
		status = Status2.RUNNING;
		onPreExecute();
		worker.params = params;
		exec.execute(future);
		return this;
	}

	private void finish(final Result result) {
		if (isCancelled()) onTaskCancelled(result);
		else onPostExecute(result);
		// FINISHED is set only after the callback returns, and from then on the task can never be
		// executed again.
		status = Status2.FINISHED;
	}

	@SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
	static class TaskResult<Data> {

		final BackgroundTask task;
		final Data[] data;

		TaskResult(final BackgroundTask task, final Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	static class InternalHandler extends Handler {

		InternalHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public void handleMessage(final Message msg) {
			final TaskResult result = (TaskResult) msg.obj;
			// 1: result, 2: progress
			switch (msg.what) {
				case 1:
					// Code 1 carries exactly one element, the result; code 2 carries the progress
					// values as the array. Other codes are ignored.
					result.task.finish(result.data[0]);
					break;
				case 2:
					result.task.onProgressUpdate(result.data);
					break;
			}
		}
	}

	abstract static class WorkerCallable<Params, Result> implements Callable<Result> {

		Params[] params;
	}

}
