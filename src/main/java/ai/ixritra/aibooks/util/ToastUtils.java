/*
 * Shows a toast from either a literal message or a string resource id, building and showing it in
 * one call; the two-argument overloads always use Toast.LENGTH_SHORT.
 */
package ai.ixritra.aibooks.util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Toasts, short unless a duration is given.
 */
public class ToastUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, @StringRes int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Resource-id form of the three-argument overload; Toast.makeText resolves the id to its text.
     */
    public static void showToast(Context context, @StringRes int messageId, int duration) {
        Toast.makeText(context, messageId, duration).show();
    }
}
