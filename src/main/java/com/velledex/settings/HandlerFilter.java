package com.velledex.settings;

public interface HandlerFilter<T, R> {

    R func(T input);
}
