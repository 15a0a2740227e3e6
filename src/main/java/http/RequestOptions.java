package http;

/**
 * The options a RequestFactory builds a request with. This library reads none of them itself.
 */
public interface RequestOptions {

}
