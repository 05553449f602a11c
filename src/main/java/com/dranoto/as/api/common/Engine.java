/*
 * Generic engine lifecycle contract. It declares initialize, which takes Initialize.Params, and
 * start, which takes parameters carrying their own CallBack and returns a Start.Result subtype.
 * Pause, resume, stop and close are the controls. The type bounds tie an engine's start parameters
 * to a CallBack type and its result to Start.Result.
 */
package com.dranoto.as.api.common;

public interface Engine<P extends Engine.Start.Params<? extends com.dranoto.as.api.common.CallBack>,R extends Engine.Start.Result> {
    void close();

    void pause();

    void resume();

    void stop();

    Initialize.Result initialize(Initialize.Params params);

    R start(P params);
    interface Initialize{
        interface Result extends com.dranoto.as.api.common.Result {

        }

        interface Params extends com.dranoto.as.api.common.Params {
            Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Params create() {
                    // Each create call returns a fresh anonymous Params with no members.
                    return new Params() {
                    };
                }
            };
        }
    }
    interface Start{
        interface Progress extends com.dranoto.as.api.common.Progress {
            float getProgress();

            /**
             * The setter returns the interface so calls can be chained.
             */
            Progress setProgress(float progress);
        }

        interface CallBack<P extends Progress,R extends Result,E extends Error> extends com.dranoto.as.api.common.CallBack<P,R,E>{

        }

        /**
         * Fixes the base Result's generics to Start.Error and to Start.Params of any callback
         * type.
         */
        interface Result extends com.dranoto.as.api.common.Result<Error, Params<?>> {
        }

        interface Params<CB extends CallBack> extends com.dranoto.as.api.common.Params {

            CB getCallBack();

            Params setCallBack(CB callBack);
        }

        interface Error extends com.dranoto.as.api.common.Error{
            String getMessage();
            Error setMessage(String message);
        }
    }

}
