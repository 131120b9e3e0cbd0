package com.bravano.vvportal.viewer.push.task;

/**
 * The viewer's base for background work that reports back on the UI thread. Callers start it with
 * execute() (the platform's serial executor) or executeOnExecutor(pool) to run beside other tasks.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
