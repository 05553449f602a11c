/*
 * Interface for editors that are given a store and a parent object.
 */
package ai.ixritra.api.common;

public interface PBaseEditor<Store, Parent> {

    void setStore(Store store);
    void setParent(Parent parent);

}
