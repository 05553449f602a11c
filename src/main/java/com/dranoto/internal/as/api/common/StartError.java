/*
 * Mutable holder for a start failure message; the setter returns this so calls can be chained.
 */
package com.dranoto.internal.as.api.common;

import com.dranoto.as.api.common.Engine;

public class StartError implements Engine.Start.Error {

    private String message;

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public StartError setMessage(String message) {
        this.message = message;
        return this;
    }
}
