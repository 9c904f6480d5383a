/*
 * Merges DataCallback and CoreCallback into one type without adding members.
 */
package app.callbacks;

import app.core.CoreCallback;

public interface AppCallbacks extends DataCallback, CoreCallback {

}
