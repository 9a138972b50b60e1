/*
 * Single-method callback that hands one result of type T to its receiver.
 */
package com.melritec.kuende.utils;

public interface AsyncCallback<T> {
    void onResult(T object);
}
