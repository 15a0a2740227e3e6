/*
 * Abstract Runnable with no members of its own; subclasses supply run.
 */
package image.loader;

abstract class FetchTask implements Runnable {

}
