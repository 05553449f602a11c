/*
 * Base for engines: it forwards start lifecycle notifications to the callback carried in the start
 * params, and gives empty defaults for the other Engine methods. Subclasses call onStart, then
 * onComplete or onError, from their own start method. Each helper does nothing when no callback
 * was set.
 */
package com.dranoto.internal.as.api.common;

import com.dranoto.as.api.common.Engine;

public abstract class AbsEngine<P extends Engine.Start.Params<? extends Engine.Start.CallBack>, R extends Engine.Start.Result> implements Engine<P, R> {

    /**
     * The cast to the raw CallBack type lets one helper serve any callback type, because the
     * params only know their callback through a wildcard.
     */
    protected void onError(Engine.Start.Params<?> params, Engine.Start.Error error) {
        if (params.getCallBack() != null) {
            ((Engine.Start.CallBack)params.getCallBack()).onError(error);
        }
    }

    protected void onComplete(Engine.Start.Params<?> params, Engine.Start.Result result) {
        if (params.getCallBack() != null) {
            ((Engine.Start.CallBack)params.getCallBack()).onComplete(result);
        }
    }

    protected void onStart(Engine.Start.Params<?> params) {
        if (params.getCallBack() != null) {
            ((Engine.Start.CallBack)params.getCallBack()).onStart();
        }
    }

    @Override
    public Engine.Initialize.Result initialize(Engine.Initialize.Params params) {
        return null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void close() {

    }
}
