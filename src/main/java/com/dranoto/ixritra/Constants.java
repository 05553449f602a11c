package com.dranoto.ixritra;

import com.dranoto.sdkbase.BuilderConfig;

public class Constants {

    /**
     * How the engine and theme classes are loaded: the bundled classes, as external SDK loading
     * is off by default in BuilderConfig.
     */
    public static final BuilderConfig BUILDER_CONFIG = new BuilderConfig();

    private Constants() {
    }
}
