package club.dorbedex;

public final class BuildConfig {
    public static final boolean PLAY_BUILD = false;
    public static final boolean VLESSA = false;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "club.dorbedex";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "3.0.46";
    public static final String ORDEN_VERSION = "3.0.46";
}
