package ly.warp.sdk.io.callbacks;

/**
 * Receives the outcome of a request to the server.
 *
 * @param <T> the type of the parsed result
 */
public interface CallbackReceiver<T> {

    /**
     * Called with the parsed result when the request succeeds.
     */
    void onSuccess(T result);

    /**
     * Called when the request fails.
     *
     * @param errorCode the HTTP status, or a negative code of the SDK's own
     */
    void onFailure(int errorCode);
}
