/*
 * Keeps a queue of tasks and a fixed pool whose workers each loop taking the next task until the
 * queue is empty. Workers that find the queue empty end, so tasks added afterwards wait until
 * start() is called again. stop() clears the queue and shuts the pool down; nextTask compares a
 * worker's pool with the current one, so workers of a stopped pool end.
 */
package com.bravano.vvportal.viewer.push.task;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued ThreadPoolTasks on a fixed number of worker threads. Tasks wait in a queue until
 * start() is called, and are taken in the order added.
 * stop() drops the queue and the workers; a later start() makes new ones.
 */
public class ThreadPoolManager {

    private final int mPoolSize;
    private final LinkedList<ThreadPoolTask> mTasks = new LinkedList<ThreadPoolTask>();
    private ExecutorService mPool;
    /** Workers of mPool that are still taking tasks from the queue. */
    private int mActiveWorkers;

    public ThreadPoolManager(int type, int poolSize) {
        mPoolSize = poolSize;
    }

    public synchronized void addAsyncTask(ThreadPoolTask task) {
        mTasks.add(task);
    }

    public synchronized void start() {
        if (mPool == null) {
            mPool = Executors.newFixedThreadPool(mPoolSize);
            mActiveWorkers = 0;
        }
        final ExecutorService pool = mPool;
        // Only as many workers are added as are missing: a second start() with two of three
        // workers busy adds at most one more.
        while (mActiveWorkers < mPoolSize && !mTasks.isEmpty()) {
            mActiveWorkers++;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    ThreadPoolTask task;
                    while ((task = nextTask(pool)) != null) {
                        task.run();
                    }
                }
            });
        }
    }

    public synchronized void stop() {
        mTasks.clear();
        if (mPool != null) {
            mPool.shutdownNow();
            mPool = null;
        }
        mActiveWorkers = 0;
    }

    /**
     * The next queued task for a worker of pool, or null when that worker should end: the queue
     * is empty, or the pool was stopped.
     */
    private synchronized ThreadPoolTask nextTask(ExecutorService pool) {
        // A worker of a pool that stop() replaced gets no task, even when new tasks were queued
        // for the new pool.
        if (pool != mPool) {
            return null;
        }
        if (mTasks.isEmpty()) {
            // The count drops only here; stop() resets it to 0 itself.
            mActiveWorkers--;
            return null;
        }
        return mTasks.removeFirst();
    }
}
