/*
 * Adds an Android Context to a component's parameters, stored under the "context" key of a typed
 * parameter map.
 */
package com.dranoto.common.component;

import android.content.Context;

public abstract class AbstractContextComponent<Input, Output> extends AbstractComponent<Input, Output> {
    @Override
    public AbstractContextComponent.ParamsMap getParamsMap() {
        // The cast throws ClassCastException if prepare was given a plain Component.ParamsMap
        // rather than this subclass.
        return (AbstractContextComponent.ParamsMap) super.getParamsMap();
    }

    public Context getContext() {
        return getParamsMap().getContext();
    }

    public static class ParamsMap extends Component.ParamsMap {
        public static final String CONTEXT = "context";

        public Component.ParamsMap setContext(Context context) {
            put(CONTEXT, context);
            return this;
        }

        public Context getContext() {
            return (Context) get(CONTEXT);
        }
    }
}
