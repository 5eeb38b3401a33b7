/*
 * Backs an autocomplete field. The filter runs on the Filter's worker thread over the map's
 * current names, and publishResults swaps the matches into the adapter on the UI thread. The
 * initial names only fill the list until the first filter pass replaces them.
 */
package app.reservations.cache;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Autocomplete over the customer names of an IdNameMap. A name matches when it contains the
 * typed text anywhere, ignoring case; the empty placeholder name never matches.
 */
public class CustomerAdapter extends ArrayAdapter<String> {
    private final IdNameMap customers;
    private final Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence typed) {
            ArrayList<String> matches = new ArrayList<>();
            // A null or blank entry gives the empty string, which every name contains, so all
            // non-empty names are listed.
            String text = typed == null ? "" : typed.toString().trim().toLowerCase(Locale.getDefault());
            for (String value : customers.values()) {
                String name = value.trim();
                if (!name.isEmpty() && name.toLowerCase(Locale.getDefault()).contains(text))
                    matches.add(name);
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence typed, FilterResults results) {
            // The adapter's list is replaced wholly on every pass, not merged.
            clear();
            if (results.values != null)
                addAll((ArrayList<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public CustomerAdapter(Activity activity, int layoutRes, String[] names, IdNameMap customers) {
        // Arrays.asList is copied into an ArrayList because clear and addAll on a fixed-size list
        // would throw.
        super(activity, layoutRes, new ArrayList<String>(java.util.Arrays.asList(names)));
        this.customers = customers;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
}
