package com.dranoto.dsg.mmap.api.boom.image;

/* Stand-in for the boom image engine's GL and encoder parts (the video engine is not part of this app). */
public enum ChangeMode {
    ANY, BEST_FIT, NEW_LAYOUT, SAME_LAYOUT, NEXT_LAYOUT
}
