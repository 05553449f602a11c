package com.dranoto.ixritra.impl;

import com.dranoto.ixritra.InitParams;
import com.dranoto.ixritra.layout.SourceMapper;
import com.dranoto.ixritra.layout.Theme;

/**
 * Read once by IxriTraEngineImpl.init, so later setter calls do not reach an engine that is
 * already initialised.
 */
public class InitParamsImpl implements InitParams {

    private Theme theme;
    private SourceMapper sourceMapper;

    @Override
    public SourceMapper getSourceMapper() {
        return sourceMapper;
    }

    @Override
    public InitParamsImpl setSourceMapper(SourceMapper sourceMapper) {
        this.sourceMapper = sourceMapper;
        return this;
    }

    @Override
    public Theme getTheme() {
        return theme;
    }

    @Override
    public InitParamsImpl setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }
}
