/*
 * Runs a caller-supplied loader off the main thread and delivers its result back: execute calls
 * doGetData inside doInBackground, and AsyncTask then passes the returned value to doFinishTask on
 * the main thread.
 */
package com.belvirio.android.control.adapter;

import android.os.AsyncTask;

/**
 * Loads data in the background with doGetData, then hands it to doFinishTask on the main thread.
 */
public class CommonAsyncTask<T> extends AsyncTask<Object, Void, T> {

    private ICommonAsynTaskEvent<T> event;

    /**
     * Must be set before execute, since doInBackground and onPostExecute both call event directly.
     */
    public void setAsynTaskEvent(ICommonAsynTaskEvent<T> event) {
        this.event = event;
    }

    @Override
    protected T doInBackground(Object... params) {
        return event.doGetData();
    }

    @Override
    protected void onPostExecute(T result) {
        event.doFinishTask(result);
    }

    public interface ICommonAsynTaskEvent<T> {
        T doGetData();

        void doFinishTask(T result);
    }
}
