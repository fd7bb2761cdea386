package com.dralalor.placago;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dralalor.placago.prueba";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1";
  public static final String ID_INTERSTICIAL = "ca-app-pub-3940256099942544/1033173712";
  public static final String ID_RECOMPENSA = "ca-app-pub-3940256099942544/5224354917";
}
