package com.zalvator.game;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.hype.online";
    public static final String BUILD_TAG = "20261128-1910";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "site";
    public static final boolean HYPE_APPEARANCE_V2 = true;
    public static final int HYPE_CONTENT_KEY_ID = 205;
    public static final boolean HYPE_LEGACY_BODY471 = true;
    public static final boolean HYPE_LOCAL_MAPS = false;
    public static final boolean HYPE_REMOTE_CONTENT_KEY = true;
    public static final boolean HYPE_SCENE_TRIAL252 = false;
    public static final boolean HYPE_SOUNDIZE_SDK = true;
    public static final boolean HYPE_STREAMING_TRIAL = false;
    public static final boolean HYPE_TEXTURE_FLOOR_PROBE = false;
    public static final boolean HYPE_UI_TEST = false;
    public static final boolean HYPE_VEGETATION_TRIAL = false;
    public static final boolean PLAY_BUILD = false;
    public static final int VERSION_CODE = 618;
    public static final String VERSION_NAME = "1.1.604";
}
