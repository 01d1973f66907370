package ly.warp.sdk.io.callbacks;

/**
 * Receives the outcome of a task that is not a server request, such as collecting device info.
 *
 * @param <T> the type of the result
 */
public interface SimpleCallbackReceiver<T> {

    /**
     * Called with the result when the task succeeds.
     */
    void onSuccess(T result);

    /**
     * Called when the task fails.
     *
     * @param errorCode the code of the failure
     */
    void onFailure(int errorCode);
}
