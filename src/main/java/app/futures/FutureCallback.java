/*
 * Receives a future's outcome: its result value, or its failure.
 */
package app.futures;

public interface FutureCallback {
    void onSuccess(Object result);

    void onFailure(Throwable t);
}
