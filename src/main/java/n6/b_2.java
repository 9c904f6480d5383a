package n6;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.CoroutineContext;

// Context element registered under CoroutineExceptionHandler.Key; every exception handed to it is ignored.
public final class b_2 extends kotlin.coroutines.AbstractCoroutineContextElement implements CoroutineExceptionHandler {
private volatile Object _preHandler;

public b_2(){
        super(CoroutineExceptionHandler.Key);
        this._preHandler=this;
        }

/**
 * Intentionally empty. The exception is neither logged nor rethrown.
 */
@Override
public void handleException(CoroutineContext context,Throwable exception){

        }
        }
