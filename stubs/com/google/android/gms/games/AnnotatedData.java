// Stand-in for Play Games' AnnotatedData: a loaded value, here always fresh from the server.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
