// Stand-in for the StartApp ad SDK: an empty ad, with no reason and no error to tell.
package com.startapp.android.publish;

public class Ad {
    public String getNotDisplayedReason() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
