package app.coroutines;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.CoroutineContext;

// Context element registered under CoroutineExceptionHandler.Key; every exception handed to it is ignored.
public final class AndroidExceptionPreHandler extends kotlin.coroutines.AbstractCoroutineContextElement implements CoroutineExceptionHandler {
/**
 * Set to this instance in the constructor.
 */
private volatile Object _preHandler;

public AndroidExceptionPreHandler(){
        // Because of this key, the coroutine context looks this element up as its exception
        // handler.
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
