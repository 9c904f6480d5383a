/*
 * Checks that Futures.addCallback runs the callback only through the given executor. The callback
 * gets onSuccess with the value, or onFailure with the exact cause set on the future. A null
 * callback is rejected with NullPointerException before anything is queued.
 */
package app.futures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.SettableFuture;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FuturesTest {

    @Test
    public void callbackGetsValueOrCauseOnTheGivenExecutor() {
        List<Runnable> queued = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        FutureCallback callback = new FutureCallback() {
            public void onSuccess(Object result) { seen.add("ok " + result); }
            public void onFailure(Throwable t) { seen.add(t); }
        };
        SettableFuture<String> good = SettableFuture.create();
        SettableFuture<String> bad = SettableFuture.create();
        // Using queued::add as the executor defers each callback until the test runs the queue,
        // which proves nothing runs inline on completion.
        Futures.addCallback(good, callback, queued::add);
        Futures.addCallback(bad, callback, queued::add);
        IllegalStateException cause = new IllegalStateException("lock gone");
        good.set("open");
        bad.setException(cause);
        assertTrue(seen.isEmpty());

        queued.forEach(Runnable::run);
        // The order follows completion: good was set before bad, so its runnable was queued first.
        assertEquals(List.of("ok open", cause), seen);

        try {
            Futures.addCallback(good, null, queued::add);
            fail();
        } catch (NullPointerException expected) {
            // A queue size still at 2 shows the null callback was rejected before anything was
            // registered.
            assertEquals(2, queued.size());
        }
    }
}
