/*
 * Exposes static native methods; the static initializer calls Seq.touch() and then _init(), so the
 * first use of any member, even the no-op touch(), runs both once per class load.
 */
package renmeria;

import go.Seq;

public abstract class Renmeria {
    static {
        Seq.touch();
        _init();
    }

    private Renmeria() {} // uninstantiable

    // no-op; calling it runs the static initializer of this class
    public static void touch() {}

    private static native void _init();

    public static native void setAssets(java.lang.String assetDir);

    public static native java.lang.String start(java.lang.String configJSON);

    public static native void stop();

    public static native long delay(java.lang.String url);

    public static native java.lang.String traffic();
}
