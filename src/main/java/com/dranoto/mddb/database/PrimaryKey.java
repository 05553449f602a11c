package com.dranoto.mddb.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
    /**
     * Runtime retention for reflective reads; value defaults to 0.
     */
    int value() default 0;
}
