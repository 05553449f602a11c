/*
 * Base for a processing step: it stores the input, output and parameter map that the Component
 * contract reads and writes, so subclasses only implement process. prepare simply keeps the map,
 * and canProcess and canMoveToNext both default to true.
 */
package com.dranoto.common.component;

public abstract class AbstractComponent<Input, Output> implements Component<Input, Output> {
    private Input input;
    private Output output;
    private ParamsMap paramsMap;

    @Override
    public void prepare(ParamsMap paramsMap) {
        setParamsMap(paramsMap);
    }

    @Override
    public Input getInput() {
        return input;
    }

    @Override
    public AbstractComponent<Input, Output> setInput(Input input) {
        this.input = input;
        return this;
    }

    public Output getOutput() {
        return output;
    }

    @Override
    public AbstractComponent<Input, Output> setOutput(Output output) {
        this.output = output;
        return this;
    }

    public ParamsMap getParamsMap() {
        return paramsMap;
    }

    /**
     * Returns the raw type, so chaining from this call loses the generic parameters.
     */
    public AbstractComponent setParamsMap(ParamsMap paramsMap) {
        this.paramsMap = paramsMap;
        return this;
    }

    @Override
    public boolean canMoveToNext() {
        return true;
    }

    @Override
    public boolean canProcess() {
        return true;
    }
}
