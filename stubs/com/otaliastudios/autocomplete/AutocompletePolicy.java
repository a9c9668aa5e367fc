// Stand-in for the Autocomplete library (not served by the registry): only the members this app calls.
package com.otaliastudios.autocomplete;

public interface AutocompletePolicy {

    boolean shouldShowPopup(CharSequence text);

    CharSequence getQuery(CharSequence text);
}
