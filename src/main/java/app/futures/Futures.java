/*
 * Runs a callback once a listenable future finishes. addCallback wraps the future and callback in
 * a CallbackTask and adds it as a listener run on the given executor. When the task runs it reads
 * the finished result and reports the value to onSuccess or the failure to onFailure.
 */
package app.futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

public abstract class Futures extends FuturesBase {

    public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackTask(future, callback), executor);
    }

    private static final class CallbackTask implements Runnable {
        final FutureCallback callback;
        final Future future;

        CallbackTask(Future futureToObserve, FutureCallback futureCallback) {
            this.future = futureToObserve;
            this.callback = futureCallback;
        }

        public void run() {
            Object value;
            try {
                value = Futures.getDoneValue(this.future);
            } catch (ExecutionException e) {
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                this.callback.onFailure(e);
                return;
            }
            this.callback.onSuccess(value);
        }

        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }

    public static Object getDoneValue(Future future) throws ExecutionException {
        // Only finished futures are accepted, so the get below does not wait; an unfinished one
        // fails checkState with IllegalStateException.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
}
