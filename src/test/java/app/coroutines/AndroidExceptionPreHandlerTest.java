/*
 * Checks that AndroidExceptionPreHandler can be found under CoroutineExceptionHandler.Key in a
 * combined coroutine context, and that handleException returns normally for the exception it is
 * given.
 */
package app.coroutines;

import static org.junit.Assert.assertSame;

import kotlinx.coroutines.CoroutineExceptionHandler;
import org.junit.Test;

public class AndroidExceptionPreHandlerTest {

    @Test
    public void foundUnderTheHandlerKeyAndSwallowsWhatItIsHanded() {
        AndroidExceptionPreHandler handler = new AndroidExceptionPreHandler();
        // Adding the unconfined dispatcher shows the handler survives context combination under
        // its key.
        assertSame(handler, handler.plus(kotlinx.coroutines.Dispatchers.getUnconfined()).get(CoroutineExceptionHandler.Key));
        handler.handleException(handler, new IllegalStateException("dropped"));
    }
}
