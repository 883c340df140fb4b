/*
 * Builds one request of type T, which buildRequest returns.
 */
package internal.sdk.core.network.http;

public interface RequestBuilder<T> {
    T buildRequest();
}
