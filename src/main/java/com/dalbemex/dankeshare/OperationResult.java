/*
 * Callback for an operation that reports only success or failure.
 */
package com.dalbemex.dankeshare;

public interface OperationResult {
    public void onSucceed();

    public void onFailed();
}
