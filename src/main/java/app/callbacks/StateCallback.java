/*
 * Declares no methods, so implementing it adds no obligations.
 */
package app.callbacks;

public interface StateCallback {
}
