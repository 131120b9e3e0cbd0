/*
 * Queues SearchTask objects and executes them one at a time on a single-thread executor. addTask
 * appends under the list's lock and submits a DoTask drain loop when no loop is marked running and
 * the executor is still open. The loop takes tasks while the queue is non-empty and
 * SearchTask.isAvailable() allows it. It records as the last task the one executed when nothing
 * was left behind it. After destroy, addTask still queues tasks but submits no loop, so they stay
 * pending.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SearchTaskManager {
    /**
     * Also the lock object for every read or write of the queue, shared by callers and the drain
     * loop.
     */
    private LinkedList<SearchTask> tasks = new LinkedList<SearchTask>();
    /**
     * Set and cleared only by DoTask; addTask reads it to avoid submitting a second drain loop
     * while one is active.
     */
    private boolean isRunning = false;
    ExecutorService mService = Executors.newFixedThreadPool(1);
    /**
     * The task whose execution emptied the queue, that is, the latest search to finish.
     */
    private SearchTask mLastTask = null;
    Context mTextSearch;
    
    public SearchTaskManager(Context textsearch){
        this.mTextSearch = textsearch;
    }
    
    public void deleteTasks(){
        synchronized (tasks) {
            this.tasks.clear();
        }
    }

    public void destroy() {
        if (!mService.isShutdown())
            mService.shutdown();
    }

    public void addTask(SearchTask task) {
        try {
            synchronized (tasks) {
                tasks.offer(task);
            }
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        // A second DoTask submitted before the first sets isRunning still runs after it on the one
        // pool thread, finding an empty or shorter queue.
        if (!isRunning && !mService.isShutdown()) {
            mService.submit(new DoTask());
        }
    }
    
    public int size(){
        synchronized (tasks) {
            return tasks.size();
        }
    }
    
    public SearchTask getmLastTask() {
        return mLastTask;
    }

    class DoTask implements Runnable {
        @Override
        public void run() {
            isRunning = true;
            // When SearchTask.isAvailable() is false the loop keeps re-checking the size without
            // taking a task.
            while (size() > 0) {
                if(SearchTask.isAvailable()){
                    SearchTask task;
                    synchronized (tasks) {
                        task = tasks.poll();
                    }
                    // deleteTasks may empty the list between the size check and the poll, so a
                    // null ends the loop.
                    if (task == null)
                        break;
                    task.execute();
                    synchronized (tasks) {
                        // Only a task with no successor queued becomes mLastTask; one followed by
                        // more work is superseded.
                        if(tasks.peek() == null)
                            mLastTask = task;
                    }
                }
            }
            isRunning = false;
        }
    }
}
