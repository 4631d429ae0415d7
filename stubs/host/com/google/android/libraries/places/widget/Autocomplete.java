// Stand-in for the Places SDK's Autocomplete: builds the intent of the place search screen (no
// activity exists for it here) and reads the Place from that screen's result intent.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    public static final String ACTION_SEARCH = "com.google.android.libraries.places.widget.AUTOCOMPLETE";
    public static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_PLACE = "place";

    public static Place getPlaceFromIntent(Intent data) {
        return (Place) data.getSerializableExtra(EXTRA_PLACE);
    }

    /** For whoever plays the search screen (tests): the result intent that chose this place. */
    public static Intent resultIntent(Place place) {
        return new Intent().putExtra(EXTRA_PLACE, place);
    }

    public static final class IntentBuilder {
        private String country;

        /**
         * Mode and fields are ignored here; the real builder passes them to the search screen.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) { }

        public IntentBuilder setCountry(String country) { this.country = country; return this; }

        public Intent build(Context context) {
            return new Intent(ACTION_SEARCH).putExtra(EXTRA_COUNTRY, country);
        }
    }
}
