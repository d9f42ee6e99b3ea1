/*
 * Base request payload that can carry an Android Context; the no-arg constructor leaves context
 * null.
 */
package com.ixdefen.bleep.models;

import android.content.Context;

public class RequestData extends Data {
    private static final long serialVersionUID = 1L;

    public Context context;

    public RequestData() {
        super();
    }

    public RequestData(Context context) {
        super();
        this.context = context;
    }
}
