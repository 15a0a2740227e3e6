/*
 * SettableTask with no added members; the asset and content loaders return it and complete it with
 * a result or an error.
 */
package image.loader;

import task.SettableTask;

@SuppressWarnings("rawtypes")
final class LoadFuture extends SettableTask {

}
