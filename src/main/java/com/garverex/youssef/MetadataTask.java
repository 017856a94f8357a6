/*
 * Declares only cancel, whose signature matches AsyncTask's, so MetadataAsyncTask implements it
 * without code.
 */
package com.garverex.youssef;

// The activity keeps whichever track info task runs in one field, so cancelling needs no cast.
// AsyncTask's own final cancel(boolean) implements it.
interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
