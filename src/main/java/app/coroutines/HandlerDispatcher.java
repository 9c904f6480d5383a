package app.coroutines;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.Delay;

/**
 * Abstract: dispatching and delays are left to subclasses.
 */
public abstract class HandlerDispatcher extends MainCoroutineDispatcher implements Delay {

// the argument is ignored
public HandlerDispatcher(DefaultConstructorMarker parent){
        this();
        }

/**
 * Both constructors leave all setup to the no-argument constructor of MainCoroutineDispatcher.
 */
private HandlerDispatcher(){
        }
        }
