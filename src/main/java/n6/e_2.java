package n6;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.Delay;

public abstract class e_2 extends MainCoroutineDispatcher implements Delay {

// the argument is ignored
public e_2(DefaultConstructorMarker parent){
        this();
        }

/**
 * Both constructors leave all setup to the no-argument constructor of MainCoroutineDispatcher.
 */
private e_2(){
        }
        }
