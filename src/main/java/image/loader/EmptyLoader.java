/*
 * Inherits every BaseLoader default, so each call returns null and no request is handled.
 */
package image.loader;

public class EmptyLoader extends BaseLoader {

}
