package com.dranoto.ixritra.layout;

public interface SourceMapper {
    /**
     * LayoutEngineImpl hands this to each newly loaded Frame when InitParams set one.
     */
    Source map(Source source);
}
