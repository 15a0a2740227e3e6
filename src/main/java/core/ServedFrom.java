/*
 * Where a LoadResult's bytes came from, chosen by each loader.
 */
package core;

public enum ServedFrom {
    LOADED_FROM_CACHE,
    LOADED_FROM_NETWORK,
    LOADED_FROM_CONDITIONAL_CACHE
}
