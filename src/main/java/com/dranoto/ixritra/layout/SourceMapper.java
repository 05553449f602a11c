package com.dranoto.ixritra.layout;

public interface SourceMapper {
    /**
     * LayoutEngineImpl hands this to each newly loaded Frame; it is null if InitParams had none.
     */
    Source map(Source source);
}
