/*
 * Runtime annotation that gives a column name and a serialization mode, which defaults to NONE.
 */
package com.dranoto.mddb.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String value();

    SerializeType serializeType() default SerializeType.NONE;

}
