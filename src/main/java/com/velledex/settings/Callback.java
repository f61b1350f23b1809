package com.velledex.settings;

public interface Callback<T> {

    void callback(T data);
}
