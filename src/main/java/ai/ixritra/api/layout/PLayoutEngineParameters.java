/*
 * A page layout's engine settings, made of one int layout option.
 */
package ai.ixritra.api.layout;

public interface PLayoutEngineParameters {

    int getLayoutOption();
}
