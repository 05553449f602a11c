/*
 * Generic contract for a startable engine. start takes params carrying a callback and returns a
 * typed result, while pause, resume, stop and close control its lifecycle. The nested Start types
 * narrow the shared marker interfaces: Error adds a message, Progress a float, and Result binds
 * the error and params types. initialize is driven by Initialize.Params.
 */
package ai.ixritra.internal.common;

/**
 *
 * P - Engine Params - Start Params
 * R - Start Return Type
 *
 */
public interface Engine<P extends Engine.Start.Params<? extends CallBack>, R extends Engine.Start.Result> {

    R start(P params);



    void pause();

    void resume();

    void stop();

    void close();


    Initialize.Result initialize(Initialize.Params params);

    interface Start {

        interface Params<CB extends CallBack> extends ai.ixritra.internal.common.Params {
            CB getCallBack();

            Params setCallBack(CB callback);

        }

        interface Error extends ai.ixritra.internal.common.Error {
            String getMessage();

            Error setMessage(String message);
        }

        interface Progress extends ai.ixritra.internal.common.Progress {
            float getProgress();

            Progress setProgress(float progress);
        }

        interface Result extends ai.ixritra.internal.common.Result<Error, Params<?>> {

        }

        interface CallBack<P extends Progress, R extends Result, E extends Error> extends ai.ixritra.internal.common.CallBack<P, R, E> {

        }
    }

    interface Initialize {

        interface Params extends ai.ixritra.internal.common.Params {
            /**
             * Each create() call returns a new anonymous Params with no state.
             */
            Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Params create() {
                    return new Params() {

                    };
                }
            };
        }

        interface Result extends ai.ixritra.internal.common.Result {

        }
    }

}
