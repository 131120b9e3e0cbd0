/*
 * Base for Runnable jobs that carry a source URL and a page number; subclasses supply run().
 */
package com.bravano.vvportal.viewer.push.task;

public abstract class ThreadPoolTask implements Runnable {

    protected String url;
    protected int pageNo;

    public ThreadPoolTask(String url, int pageNo) {
        this.url = url;
        this.pageNo = pageNo;
    }

    public String getURL() {
        return this.url;
    }

    @Override
    public abstract void run();
}
