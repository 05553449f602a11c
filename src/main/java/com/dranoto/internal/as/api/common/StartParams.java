/*
 * Holds the callback for a start call; the setter returns this so subclasses can chain it and
 * narrow the return type.
 */
package com.dranoto.internal.as.api.common;

import com.dranoto.as.api.common.Engine;

public class StartParams<CB extends Engine.Start.CallBack<?, ?, ?>> implements Engine.Start.Params<CB> {

    private CB callBack;

    @Override
    public Engine.Start.Params<CB> setCallBack(CB callBack) {
        this.callBack = callBack;
        return this;
    }

    @Override
    public CB getCallBack() {
        return callBack;
    }
}
