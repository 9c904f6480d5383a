package n6;

import static org.junit.Assert.assertSame;

import kotlinx.coroutines.CoroutineExceptionHandler;
import org.junit.Test;

public class b_2Test {

    @Test
    public void foundUnderTheHandlerKeyAndSwallowsWhatItIsHanded() {
        b_2 handler = new b_2();
        assertSame(handler, handler.plus(kotlinx.coroutines.Dispatchers.getUnconfined()).get(CoroutineExceptionHandler.Key));
        handler.handleException(handler, new IllegalStateException("dropped"));
    }
}
