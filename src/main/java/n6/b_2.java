package n6;

import m6.j0_2;

import t5.i_2;

// Context element registered under j0_2.i; every exception handed to it is ignored.
public final class b_2 extends t5.a_2 implements j0_2 {
private volatile Object _preHandler;

public b_2(){
        super(j0_2.i);
        this._preHandler=this;
        }

/**
 * Intentionally empty. The exception is neither logged nor rethrown.
 */
@Override
public void O(i_2 context,Throwable exception){

        }
        }
