/*
 * Runtime annotation that tags an element with one ColumnTypeEnum value.
 */
package com.dranoto.mddb.database;

import com.dranoto.mddb.provider.ColumnTypeEnum;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnType {
    ColumnTypeEnum value();
}
