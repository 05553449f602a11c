package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

/**
 * Base of the print-order models: each one carries the type of its own enum.
 */
public class ModelBase<T extends Enum<T>> {

    @Expose
    private T type;

    public T getType() {
        return type;
    }

    public void setType(T type) {
        this.type = type;
    }
}
