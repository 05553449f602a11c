/*
 * Declares the subscribe and unsubscribe pair that implementing presenters provide.
 */
package ai.dalridex.ixritra.utils.mvp;

public interface BasePresenter {
    void subscribe();

    void unsubscribe();
}
