/*
 * Gives service commands a common life cycle. perform marks the command running and runs doCommand
 * as a counted task. It also starts a watcher that polls the task count every 100 ms. Subclasses
 * call startTask for each worker and endTask when it finishes. At zero the status becomes STOPPED,
 * and if cancel was called, its callback is posted to the handler.
 */
package com.dalbemex.dankeshare.service;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.util.concurrent.atomic.AtomicInteger;

abstract class ShareCircleServiceCommandBase implements ShareCircleServiceCommand {

	/**
	 * Volatile so worker threads see a cancel made on another thread at their next check.
	 */
	protected volatile boolean needToCancel;
	
	protected CancelCommandCallback cancelCallback;
	
	protected ShareCircleServiceCommandType commandType;
	
	protected ShareCircleServiceCommandStatus status;
	
	protected Handler handler;
	
	/**
	 * Atomic, as worker and callback threads start and end tasks at the same time.
	 */
	protected final AtomicInteger runningTasksCount;
	
	public ShareCircleServiceCommandBase(ShareCircleServiceCommandType commandType, Handler handler) {
		this.commandType = commandType;
		this.status = ShareCircleServiceCommandStatus.WAIT;
		this.needToCancel = false;
		this.handler = handler;
		this.runningTasksCount = new AtomicInteger(0);
	}
	
	protected abstract void doCommand();
	
	/**
	 * Must run exactly once per counted task; an extra call lets the watcher stop early, a missing
	 * one keeps it polling forever.
	 */
	protected void endTask() {
		runningTasksCount.decrementAndGet();
	}
	
	protected boolean isAllTasksEnded() {
		return runningTasksCount.get() == 0;
	}
	
	@Override
	public void perform() {
		Log.d(LogUtil.LOG_TAG, "ShareCircleServiceCommand " + commandType.toString() + " started.");
		status = ShareCircleServiceCommandStatus.RUNNING;
		
		// Counted before the watcher starts, so the watcher cannot see zero before doCommand has
		// run.
		startTask(new Runnable() {
			@Override
			public void run() {
				doCommand();
				endTask();
			}
		});
		
		GlobalUtil.threadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				while (!isAllTasksEnded()) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
					}
					
				}
				status = ShareCircleServiceCommandStatus.STOPPED;
				if (needToCancel) {
					if (cancelCallback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								cancelCallback.onCancelled();
							}
						});
					}
					Log.d(LogUtil.LOG_TAG, "ShareCircleServiceCommand " + commandType.toString() + " has been cancelled.");
				} else {
					Log.d(LogUtil.LOG_TAG, "ShareCircleServiceCommand " + commandType.toString() + " stopped.");
				}

			}
		});
	}
	
	/**
	 * Increments before handing the task to the executor, so the count covers it as soon as it can
	 * begin.
	 */
	protected void startTask(final Runnable task) {
		runningTasksCount.incrementAndGet();
		GlobalUtil.threadExecutor().execute(task);
	}
	
	@Override
	public void cancel(CancelCommandCallback callback) {
		Log.d(LogUtil.LOG_TAG, "Start cancelling ShareCircleServiceCommand " + commandType.toString() 
				+ " - " + runningTasksCount + " tasks running.");
		// Only sets a flag. Tasks stop at their next check, and the callback comes after the
		// watcher sees zero tasks.
		// The callback is stored first, so a watcher that sees the flag also sees the callback.
		cancelCallback = callback;
		needToCancel = true;
	}

	@Override
	public ShareCircleServiceCommandType commandType() {
		return commandType;
	}
	
	@Override
	public ShareCircleServiceCommandStatus status() {
		return status;
	}
}
