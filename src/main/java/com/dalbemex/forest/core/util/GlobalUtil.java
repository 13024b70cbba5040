/*
 * Hands out one process-wide cached thread pool, which starts threads on demand and reuses idle
 * ones without a fixed limit.
 */
package com.dalbemex.forest.core.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlobalUtil {
	/** 全局共享的线程池：接收器、会话处理器、消息工作者和共享圈命令都在其中运行 */
	private static final ExecutorService threadExecutor = Executors.newCachedThreadPool();

	public static Executor threadExecutor() {
		return threadExecutor;
	}
}
