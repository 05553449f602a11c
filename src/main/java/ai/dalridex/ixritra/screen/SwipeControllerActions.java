/*
 * Base class with empty defaults; subclasses override the drag-step and drag-end notifications
 * they need.
 */
package ai.dalridex.ixritra.screen;

public abstract class SwipeControllerActions {
    public void onChangePagePosition(int fromPosition, int toPosition) {

    }

    public void OnChangeConfirmed(int dragFrom, int dragTo) {

    }
}
