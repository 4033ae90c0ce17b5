// Replacement for the RateMe library, which no registry here serves: the dialog's callback. It is
// Parcelable because it travels in the dialog's arguments.
package com.androidsx.rateme;

import android.os.Parcelable;

public interface OnRatingListener extends Parcelable {
    enum RatingAction {
        RATED_IN_STORE, SENT_FEEDBACK, SHARED
    }

    void onRating(RatingAction ratingAction, float rating);
}
