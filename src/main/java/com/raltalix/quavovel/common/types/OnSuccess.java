/*
 * Single-method callback that hands one result of type T onward.
 */
package com.raltalix.quavovel.common.types;

public interface OnSuccess<T> {
    void success(T result);
}
