package com.mivofen.ane;

/** An ActionScript function passed to a call: the id under which the ActionScript side keeps it. */
public class Closure {
    private final Context context;
    private final String id;

    Closure(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public void asyncInvoke(Object... args) {
        context.dispatchCall("CLOSURE", id, args);
    }
}
