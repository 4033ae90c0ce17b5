// Replacement for the RateMe library, which no registry here serves: a rate dialog with the app's
// icon and name in its header, a rating bar, a rate button and, when asked for, a share button.
// A high rating opens the app's store page, a low one an email to the feedback address.
package com.androidsx.rateme;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateMeDialog extends DialogFragment {
    private static final float HIGH_RATING = 4;

    public static class Builder {
        private final Bundle arguments = new Bundle();

        public Builder(String packageName, String appName) {
            arguments.putString("packageName", packageName);
            arguments.putString("appName", appName);
        }

        public Builder enableFeedbackByEmail(String email) {
            arguments.putString("email", email);
            return this;
        }

        public Builder setHeaderBackgroundColor(int color) {
            arguments.putInt("headerBackgroundColor", color);
            return this;
        }

        public Builder setBodyBackgroundColor(int color) {
            arguments.putInt("bodyBackgroundColor", color);
            return this;
        }

        public Builder setBodyTextColor(int color) {
            arguments.putInt("bodyTextColor", color);
            return this;
        }

        public Builder showAppIcon(int icon) {
            arguments.putInt("icon", icon);
            return this;
        }

        public Builder setShowShareButton(boolean show) {
            arguments.putBoolean("showShareButton", show);
            return this;
        }

        public Builder setRateButtonBackgroundColor(int color) {
            arguments.putInt("rateButtonBackgroundColor", color);
            return this;
        }

        public Builder setRateButtonPressedBackgroundColor(int color) {
            arguments.putInt("rateButtonPressedBackgroundColor", color);
            return this;
        }

        public Builder setOnRatingListener(OnRatingListener listener) {
            arguments.putParcelable("listener", listener);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(arguments);
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final String packageName = arguments.getString("packageName");
        final String appName = arguments.getString("appName");
        Context context = getActivity();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(arguments.getInt("headerBackgroundColor"));
        if (arguments.containsKey("icon")) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(arguments.getInt("icon"));
            header.addView(icon);
        }
        TextView name = new TextView(context);
        name.setText(appName);
        name.setTextColor(Color.WHITE);
        name.setPadding(padding, 0, 0, 0);
        header.addView(name);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);
        body.setBackgroundColor(arguments.getInt("bodyBackgroundColor"));
        TextView prompt = new TextView(context);
        prompt.setText("How would you rate " + appName + "?");
        prompt.setTextColor(arguments.getInt("bodyTextColor"));
        body.addView(prompt);
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        body.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button rate = new Button(context);
        rate.setText("Rate");
        StateListDrawable rateBackground = new StateListDrawable();
        rateBackground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(arguments.getInt("rateButtonPressedBackgroundColor")));
        rateBackground.addState(new int[0], new ColorDrawable(arguments.getInt("rateButtonBackgroundColor")));
        rate.setBackgroundDrawable(rateBackground);
        rate.setTextColor(Color.WHITE);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = ratingBar.getRating();
                if (rating >= HIGH_RATING) {
                    answer(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
                            OnRatingListener.RatingAction.RATED_IN_STORE, rating);
                } else {
                    answer(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", arguments.getString("email"), null))
                            .putExtra(Intent.EXTRA_SUBJECT, appName), OnRatingListener.RatingAction.SENT_FEEDBACK, rating);
                }
            }
        });
        body.addView(rate);

        if (arguments.getBoolean("showShareButton")) {
            Button share = new Button(context);
            share.setText("Share");
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=" + packageName),
                            OnRatingListener.RatingAction.SHARED, ratingBar.getRating());
                }
            });
            body.addView(share);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        root.addView(body);
        return root;
    }

    /**
     * Every action counts as the user's answer: the dialog is not due again.
     */
    private void answer(Intent intent, OnRatingListener.RatingAction action, float rating) {
        RateMeDialogTimer.setAnswered(getActivity());
        getActivity().startActivity(intent);
        OnRatingListener listener = getArguments().getParcelable("listener");
        if (listener != null) {
            listener.onRating(action, rating);
        }
        dismiss();
    }
}
