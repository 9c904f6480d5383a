package app.futures;

/**
 * Base of Futures; it adds nothing.
 */
abstract class FuturesBase {
}
