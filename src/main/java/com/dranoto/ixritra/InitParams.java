package com.dranoto.ixritra;

import com.dranoto.ixritra.layout.SourceMapper;
import com.dranoto.ixritra.layout.Theme;

/** What IxriTraEngine.init sets the engine up with: the photo source mapping and the theme. */
public interface InitParams {
    SourceMapper getSourceMapper();

    InitParams setSourceMapper(SourceMapper sourceMapper);

    Theme getTheme();

    InitParams setTheme(Theme theme);
}
