/*
 * Joins StateCallback and BaseCallback, exposes a Listener combining AppCallbacks and
 * BaseCallback, and declares combine.
 */
package app.callbacks;

import app.common.BaseCallback;

public interface ExtendedCallback extends StateCallback, BaseCallback {

  ExtendedCallback.Listener getListener();

  Object combine(Object oldException, Object newException);

  interface Listener  extends AppCallbacks, BaseCallback {
  }
}
