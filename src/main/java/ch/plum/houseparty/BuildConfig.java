package ch.plum.houseparty;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.plum.houseparty";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.2.0-lazy";

    public static final boolean LAZY_JIT = true;
}
