/*
 * The service calls onSuccess when a reply's RC is 1, and onError otherwise.
 */
package com.evdevan.sdk.interfaces;

public interface IResponseDataCallBack<T> {
    void onSuccess(T data);

    void onError(int errorCode, String errorMessage);
}
