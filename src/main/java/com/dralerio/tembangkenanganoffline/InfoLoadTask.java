package com.dralerio.tembangkenanganoffline;

/**
 * The common type of the three track info tasks, held by the screens so they can stop a lookup.
 * A cancelled task delivers nothing (AsyncTask skips onPostExecute).
 */
interface InfoLoadTask {
    /**
     * Same signature as AsyncTask.cancel, so the tasks need no extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
