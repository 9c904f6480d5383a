package n6;

import d6.h_2;

import m6.d2_2;
import m6.u0_2;

public abstract class e_2 extends d2_2 implements u0_2 {

// the argument is ignored
public e_2(h_2 parent){
        this();
        }

/**
 * Both constructors leave all setup to the no-argument constructor of d2_2.
 */
private e_2(){
        }
        }
