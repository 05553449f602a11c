package com.dranoto.mddb.provider;

/**
 * Constant names match the SQLite storage classes INTEGER, TEXT and REAL.
 */
public enum ColumnTypeEnum {
    INTEGER,
    TEXT,
    REAL,
}
