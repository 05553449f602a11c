// Stand-in for the Places SDK (not served).
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
