package com.dranoto.ixritra;

import com.dranoto.sdkbase.BuilderConfig;

public class Constants {

    /**
     * How the engine and theme classes are loaded: from an external SDK dex when one is present
     * (BuilderConfig's default path), else the bundled classes.
     */
    public static final BuilderConfig BUILDER_CONFIG = new BuilderConfig();

    private Constants() {
    }
}
