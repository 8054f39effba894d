package com.selnenix.vl;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.selnenix.vl";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String GIT_SHA = "c917494e1b5c8d32dddaa7992f41e5ecac1b63bb";

  public static final String GIT_WORKTREE_STATE = "clean";

  public static final boolean SOURCE_TREE_CLEAN = true;

  public static final String VERSION_NAME = "1.5.75";

  public static final int VERSION_CODE = 10575;

  public static final String COURIER_API_BASE_URL = "https://courier-backend.example/api/mobile/courier";
}
