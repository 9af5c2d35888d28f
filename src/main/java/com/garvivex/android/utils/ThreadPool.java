package com.garvivex.android.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPool 
{
	private static ThreadPool instance = null;
	private ExecutorService pool;
	
	/**
	 * Created lazily. After destroy(), the next get() builds a fresh pool.
	 */
	public static ThreadPool get()
	{
		if (instance == null)
		{
			instance = new ThreadPool();
		}
		return instance;
	}
	
	private ThreadPool()
	{
		init();
	}
	
	public Future<?> submit(Runnable task)
	{
		Log.d("THREADS", "Submitting: " + task.toString());
		return pool.submit(task);
	}
	
	/**
	 * Clearing the instance after shutdown keeps get() from handing out a stopped pool.
	 */
	public static void destroy()
	{
		if (instance != null)
		{
			instance.onDestroy();
			instance = null;
		}
	}

	private void init()
	{
		// One thread fewer than the number of cores, but never fewer than one. For example, 4
		// cores give 3 threads and 1 core gives 1.
		int numThreads = Math.max(1,Runtime.getRuntime().availableProcessors() - 1);
		pool = Executors.newFixedThreadPool(numThreads);
	}

	/**
	 * Blocks the caller for up to 60 s while queued tasks finish, then interrupts running tasks
	 * and waits up to another 60 s.
	 */
	private void onDestroy()
	{
		 pool.shutdown(); // Disable new tasks from being submitted
		 try 
		 {
		   // Wait a while for existing tasks to terminate
		   if (!pool.awaitTermination(60, TimeUnit.SECONDS)) 
		   {
			 pool.shutdownNow(); // Cancel currently executing tasks
		     // Wait a while for tasks to respond to being cancelled
			 if (!pool.awaitTermination(60, TimeUnit.SECONDS))
				 System.err.println("Pool did not terminate");
		   }
		 } catch (InterruptedException ie) 
		 {
		   // (Re-)Cancel if current thread also interrupted
		   pool.shutdownNow();
		   // Preserve interrupt status
		   Thread.currentThread().interrupt();
		 }
	}

	class ChameleonThreadFactory implements ThreadFactory 
	{
		public Thread newThread(Runnable runnable) 
		{
			Thread thread = new Thread(runnable);
			thread.setPriority(Thread.MIN_PRIORITY); 
			return thread;
		}
	};
}
