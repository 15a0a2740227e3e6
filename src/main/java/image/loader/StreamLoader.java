/*
 * Common parent of the asset, content and file loaders; it adds nothing to BaseLoader's null
 * defaults.
 */
package image.loader;

public class StreamLoader extends BaseLoader {

}
