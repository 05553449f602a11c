/*
 * Base result for a start call, holding an optional error and the params the call started with;
 * both setters return this so subclasses can override them with narrower return types.
 */
package com.dranoto.internal.as.api.common;

import com.dranoto.as.api.common.Engine;

public class StartResult implements Engine.Start.Result {

    private Engine.Start.Error error;

    private Engine.Start.Params<?> params;

    @Override
    public Engine.Start.Error getError() {
        return error;
    }

    @Override
    public StartResult setError(Engine.Start.Error error) {
        this.error = error;
        return this;
    }

    @Override
    public Engine.Start.Params<?> getParams() {
        return this.params;
    }

    @Override
    public StartResult	setParams(Engine.Start.Params<?>	params)	{	this.params	=	params;	return	this;	}
}
