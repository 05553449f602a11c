// Stand-in for the Places SDK (not served).
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public final class AddressComponents {
    private final List<AddressComponent> list;

    /**
     * The SDK uses newInstance, not this constructor.
     */
    public AddressComponents(List<AddressComponent> list) {
        this.list = Collections.unmodifiableList(list);
    }

    public List<AddressComponent> asList() {
        return list;
    }
}
