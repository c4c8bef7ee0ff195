package com.peltera.shuffleemup.utilities;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A fixed set of worker threads is started in the constructor. They take tasks in FIFO order and
 * never stop.
 */
public class ThreadPool
{
    private static final Logger log = Logger.getLogger(ThreadPool.class.getSimpleName());

    // Our thread pool
    private WorkerThread[] threads;

    // Our list of tasks
    private LinkedList<Runnable> taskQueue = new LinkedList<Runnable>();

    /**
     * Initialize a thread pool with the maximum number of threads allowed to launch concurrently.
     *
     * @param threadNumber
     */
    public ThreadPool(int threadNumber)
    {
        // threadNumber 0 starts no workers, so queued tasks never run. A negative value throws
        // NegativeArraySizeException.
        threads = new WorkerThread[threadNumber];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new WorkerThread();
            threads[i].start();
        }
    }

    /**
     * Enqueue a Runnable to execute (place it into it's queue).
     *
     * @param r
     */
    public void enqueue(Runnable r)
    {
        synchronized (taskQueue)
        {
            taskQueue.addLast(r);
            // notify wakes one waiting worker, one wake-up per enqueued task.
            taskQueue.notify();
        }
    }

    /**
     * Continuously executes any Runnable objects placed in the taskqueue.
     *
     */
    public class WorkerThread extends Thread
    {
        @Override
        public void run()
        {
            Runnable r;

            while (true)
            {
                synchronized (taskQueue)
                {
                    // Waiting in a loop covers spurious wake-ups and another worker taking the
                    // task first.
                    while (taskQueue.isEmpty())
                    {
                        try
                        {
                            taskQueue.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            // An interrupt is logged and the worker goes back to waiting, so
                            // interrupting does not stop it.
                            log.error("Error", ex);
                        }
                    }
                    r = taskQueue.removeFirst();
                }

                try
                {
                    // The task runs outside the lock so enqueuing and other workers are not
                    // blocked. Exceptions are logged so the worker survives, but Errors are not
                    // caught.
                    r.run();
                }
                catch (Exception ex)
                {
                    log.error("Error", ex);
                }
            }
        }
    }
}
