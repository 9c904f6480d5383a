/*
 * Declares no methods, so implementing it adds no obligations.
 */
package app.common;

public interface BaseCallback {
}
