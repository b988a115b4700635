// Stand-in for gomobile's runtime class go.Seq, which the Go core's Java bindings (renmeria.Renmeria)
// touch before their first native call. Like the real one, its static initializer loads "gojni";
// here that library is the stand-in built from stubs/c/gojni.c.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    public static void touch() {}
}
