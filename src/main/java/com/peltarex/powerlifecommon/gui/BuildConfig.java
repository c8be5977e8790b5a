package com.peltarex.powerlifecommon.gui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
