package com.dranoto.dsg.text;

/* Stand-in for the video engine (the native mmap_jni_vs engine and its Java half are not part of this app). */
/** The init parameters the native engine hands a text renderer; it has no members of its own. */
public class TextRendereInitParam {
}
