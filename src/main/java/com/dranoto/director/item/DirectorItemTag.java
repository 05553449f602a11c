package com.dranoto.director.item;

/**
 * Tag names for Director item
 *
 */
public enum DirectorItemTag {
    /**
     * The constant names are the tag identifiers, so renaming one changes name() and valueOf().
     */
    MICRO_LOCATION,
    HIGH_CD,
    PANORAMAS,
    FOOD,
    FACE_SINGLE,
    FACE_MULTI,
    BURST_SHOT,
    ULTRA_DENSE,
    SIMILAR
}
