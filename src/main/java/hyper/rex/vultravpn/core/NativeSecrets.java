package hyper.rex.vultravpn.core;

/**
 * JNI binding to the default tunnel key the app keeps in its native library. Where the library
 * does not hold it, the call throws and WrapperVPNService goes on without a default key.
 */
public final class NativeSecrets {

    static {
        System.loadLibrary("wg-go");
    }

    private NativeSecrets() {
    }

    public static native byte[] getDefaultWrapperKey();
}
