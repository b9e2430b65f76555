/*
 * Runs submitted tasks one at a time, in submission order, on a single background worker thread.
 */
package com.pelsavio.virdroid.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SingleThreadExecutor implements Executor {

	private final Executor executor = Executors.newSingleThreadExecutor();

	@Override
	public void execute(Runnable r) {
		executor.execute(r);
	}

}
