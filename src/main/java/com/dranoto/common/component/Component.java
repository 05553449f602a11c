/*
 * Defines a processing step: prepare receives a string-keyed parameter map, input and output are
 * set from outside, and process runs with a handler that reports whether it was stopped.
 */
package com.dranoto.common.component;

import java.util.HashMap;

public interface Component<Input, Output> {
    void prepare(ParamsMap paramsMap);

    Input getInput();

    Component<Input, Output> setInput(Input input);

    Component<Input, Output> setOutput(Output output);

    void process(ProcessHandler handler, OnProcessUpdateListener updateListener);

    boolean canMoveToNext();

    boolean canProcess();

    class ParamsMap extends HashMap<String, Object> {

    }

    interface ProcessHandler {
        boolean isStopped();

        ProcessHandler setStopped();
    }

    interface OnProcessUpdateListener {

    }
}
