/*
 * Groups, under an outer class with no other members, an ArrayAdapter that offers place names for
 * a text field. As the user types, the adapter's Filter does the Geocoder lookup in
 * performFiltering, which Filter runs on a worker thread, and publishResults then swaps the
 * suggestions on the main thread.
 */
package ai.dalridex.ixritra.utils.debug;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the place suggestions adapter of the album info debug screen.
 */
public class PlaceAutoCompleteActivity {

    /**
     * Suggests place names for the typed text, looked up with the platform Geocoder.
     */
    public static class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> {
        private final Context context;

        public GooglePlacesAutocompleteAdapter(Context context, int resource) {
            super(context, resource);
            // Kept for the Geocoder, which performFiltering builds anew for each lookup.
            this.context = context;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<String> names = new ArrayList<>();
                    // With no text, or no geocoder on the device, the lookup is skipped and an
                    // empty result clears the suggestions.
                    if (constraint != null && Geocoder.isPresent()) {
                        try {
                            // Asks for at most 5 matches; the call blocks until the geocoder
                            // answers, and it is made here on the filter's worker thread.
                            List<Address> addresses = new Geocoder(context).getFromLocationName(constraint.toString(), 5);
                            if (addresses != null) {
                                for (Address address : addresses) {
                                    // Only the first address line of each match is shown.
                                    names.add(address.getAddressLine(0));
                                }
                            }
                        } catch (Throwable e) {
                            // Any error is printed and filtering goes on, so the names gathered
                            // before it, possibly none, are still published.
                            e.printStackTrace();
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = names;
                    results.count = names.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Old suggestions are cleared first so they never mix with the new ones; an
                    // empty result leaves the list empty.
                    clear();
                    if (results.values != null) {
                        addAll((List<String>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }
}
