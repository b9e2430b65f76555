/*
 * Pairs a background executor with one that runs tasks on the main thread, so work can run off the
 * UI and post results back. The public constructor uses a single worker thread and a main-looper
 * Handler; the package-private one lets other executors be supplied.
 */
package com.pelsavio.virdroid.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class ExecutorPair {

	private final Executor backgroundExecutor;
	private final Executor mainExecutor;

	public ExecutorPair() {
		this(new SingleThreadExecutor(), new MainThreadExecutor());
	}

	ExecutorPair(Executor backgroundExecutor, Executor mainExecutor) {
		this.backgroundExecutor = backgroundExecutor;
		this.mainExecutor = mainExecutor;
	}

	public Executor getBackgroundExecutor() {
		return backgroundExecutor;
	}

	public Executor getMainExecutor() {
		return mainExecutor;
	}

	private static class MainThreadExecutor implements Executor {

		private Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable r) {
			handler.post(r);
		}

	}
}
