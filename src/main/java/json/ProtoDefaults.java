package json;

import androidx.datastore.preferences.protobuf.l_2;

import settings.JsonSettings;

public final class ProtoDefaults extends l_2 {

    public static final ProtoDefaults INSTANCE;

    static {
        // Built once at class load, with a new JsonSettings as b.
        ProtoDefaults defaults = new ProtoDefaults();
        defaults.b = new JsonSettings();
        INSTANCE = defaults;
    }
}
