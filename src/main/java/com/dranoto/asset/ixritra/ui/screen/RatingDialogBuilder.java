package com.dranoto.asset.ixritra.ui.screen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

/**
 * Every setter returns this so calls chain, and nothing is checked until showDialog runs.
 */
public class RatingDialogBuilder {

    public static final String TAG = "RatingDialogBuilder";
    private String title;
    private String message;
    /**
     * Colors are ARGB ints, and 0, which is fully transparent, counts as unset.
     */
    private int messageColor;
    private String positiveButtonText;
    private int positiveButtonTextColor;
    private String negativeButtonText;
    private int negativeButtonTextColor;

    private int titleColor;

    public String getTitle() {
        return title;
    }

    public RatingDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public RatingDialogBuilder setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public RatingDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public int getMessageColor() {
        return messageColor;
    }

    public RatingDialogBuilder setMessageColor(int messageColor) {
        this.messageColor = messageColor;
        return this;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public RatingDialogBuilder setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
        return this;
    }

    public int getPositiveButtonTextColor() {
        return positiveButtonTextColor;
    }

    public RatingDialogBuilder setPositiveButtonTextColor(int positiveButtonTextColor) {
        this.positiveButtonTextColor = positiveButtonTextColor;
        return this;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public RatingDialogBuilder setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        return this;
    }

    public int getNegativeButtonTextColor() {
        return negativeButtonTextColor;
    }

    public RatingDialogBuilder setNegativeButtonTextColor(int negativeButtonTextColor) {
        this.negativeButtonTextColor = negativeButtonTextColor;
        return this;
    }

    /**
     * Any Throwable raised while building or showing, e.g. from a Context that cannot host a
     * window, is caught and only printed, so callers get no failure signal.
     */
    public void showDialog(final Context context) {

        //The try block catches any exceptions and then prints the stack trace
        try {

            //Create and show the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(positiveButtonText == null ? "RATE NOW" : positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String url = "market://details?id=" + context.getPackageName();
                    Log.i(TAG, "onClick: url: " + url);
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "onClick: no activity to handle url: " + url, e);
                    }
                }
            });
            builder.setNegativeButton(negativeButtonText == null ? "LATER" : negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Close dialog
                    dialog.dismiss();
                }
            });
            // Title and message are set on the created dialog; the fallbacks apply only to null,
            // so an empty string is shown as given.
            AlertDialog dialog = builder.create();
            if (title != null) {
                dialog.setTitle(title);
            } else {
                dialog.setTitle("Rate this app");
            }
            if (message != null) {
                dialog.setMessage(message);
            } else {
                dialog.setMessage("If you enjoy using this app, would you mind taking a moment to rate it? it won't take more than a minute. Thank you for your support!");
            }
            // Colors are applied after show() because the buttons and text views only exist once
            // the dialog is shown, and getButton returns null before that.
            dialog.show();

            if (positiveButtonTextColor != 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(positiveButtonTextColor);
            }
            if (negativeButtonTextColor != 0) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(negativeButtonTextColor);
            }
            if (titleColor != 0) {
                // The title TextView has no public id, so it is looked up by the name alertTitle
                // in the android package; if no view is found, the color is skipped.
                TextView titleView = (TextView) dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
                if (titleView != null) {
                    titleView.setTextColor(titleColor);
                }
            }
            if (messageColor != 0) {
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTextColor(messageColor);
                }
            }

        } catch (Throwable e) {
            //Print the stack trace
            e.printStackTrace();
        }
    }

}
