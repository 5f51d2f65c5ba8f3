package com.ixrovo.android.utils;

/**
 * Generic callback interface for passing in asynchronous task
 *
 * @param <T> the result of the data type
 */
public interface Callback<T> {

    /**
     * Receives the task's result. onError is called instead with a message.
     */
    void onSuccess(T result);

    void onError(String errorMessage);
}
