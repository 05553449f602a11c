/*
 * Shows a sequence of help popups, each placed next to a target view while a SpotLightView dims
 * the rest of the screen. startHelpJourney links the items and shows the first one. Each popup's
 * dismiss listener then calls showHelp for the next item, so only one step is on screen at a time.
 * A step whose tag is stored as false in the "SpotLightHelp" preferences is skipped, and each step
 * that is shown writes false for its tag, so it does not appear again. If a RecyclerView has been
 * set in the static field, its layout is suppressed while the journey runs and restored when the
 * journey ends or fails.
 */
package ai.ixritra.aibooks.util.help;

import ai.ixritra.aibooks.view.SpotLightView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.List;

public class HelpUtils {

    private static final String TAG = "HelpUtils";

    private static final String PREF_NAME = "SpotLightHelp";

    /**
     * Shared by every journey. It must be set through setRecyclerView before a journey starts,
     * otherwise freezing and unfreezing do nothing.
     */
    private static RecyclerView recyclerView;

    public static void startHelpJourney(final Context context, List<HelpJourneyItem> items, final SpotLightView spotLightView) {

        try {

            // For three items this links 0 to 1 and 1 to 2. The loop stops at size minus one, so
            // the last item is not given a successor here.
            for (int i = 0; i < items.size() - 1; i++) {
                items.get(i).setNextItem(items.get(i + 1));
            }

            // An empty list shows nothing and never freezes the RecyclerView.
            if (items.size() > 0)
                showHelp(context, items.get(0), spotLightView);
        } catch (Exception e) {
            // Any exception here, for example from a null list, is only printed and nothing is
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * Skipped steps recurse straight into the next item. For shown steps, the next item is reached
     * only from the popup's onDismiss.
     */
    private static void showHelp(final Context context, final HelpJourneyItem item, final SpotLightView spotLightView) {

        try {

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            // A missing key defaults to true, so a tag that was never recorded is shown.
            boolean needToShow = sharedPreferences.getBoolean(item.getTag(), true);

            Log.d(TAG, "showHelp: message = " + item.getMessage());
            Log.i(TAG, "showHelp: tag = " + item.getTag() + " needToShow = " + needToShow);
            if (needToShow) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.layout_help_popup, null);

                ImageView imgTriangleTop = popupView.findViewById(R.id.img_triangle_top);
                ImageView imgTriangleBottom = popupView.findViewById(R.id.img_triangle_bottom);
                TextView txtMessage = popupView.findViewById(R.id.txt_message);
                txtMessage.setText(item.getMessage());
                // Measuring with UNSPECIFIED gives the popup's natural size before it is attached.
                // The offsets, the arrow positions and the forced window size all depend on it.
                popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                Log.i(TAG, "showHelp: popupView height = " + popupView.getMeasuredHeight());
                Log.i(TAG, "showHelp: popupView width = " + popupView.getMeasuredWidth());

                int[] location = new int[2];
                View view = item.getView();

                if (view != null) {

                    // These are screen coordinates. The spotlight rectangle later subtracts the
                    // status bar height from y.
                    view.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];

                    Log.i(TAG, "showHelp: x = " + x + " y = " + y);

                    int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                    int heightPixels = context.getResources().getDisplayMetrics().heightPixels;

                    Log.i(TAG, "showHelp: widthPixels = " + widthPixels);
                    Log.i(TAG, "showHelp: heightPixels = " + heightPixels);

                    // Center the popup horizontally under the target view
                    int xOff = -popupView.getMeasuredWidth() / 2 + view.getMeasuredWidth() / 2;

                    // Negates the centering offset in right-to-left layouts when the item allows
                    // it. For example, a popup 300 wide and a view 100 wide give an xOff of -100
                    // normally and +100 in RTL.
                    if (item.isAdjustRTL() && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                        xOff = popupView.getMeasuredWidth() / 2 - view.getMeasuredWidth() / 2;
                    }

                    Log.i(TAG, "showHelp: view.getMeasuredHeight() = " + view.getMeasuredHeight());
                    Log.i(TAG, "showHelp: view.getMeasuredWidth() = " + view.getMeasuredWidth());

                    // Shift the arrows so they keep pointing at the target when the popup hits a screen edge
                    if ((x + view.getMeasuredWidth() / 2f + popupView.getMeasuredWidth() / 2f) > widthPixels) {
                        // Handles a popup that would overflow the right edge when centered. For
                        // example, with widthPixels 1080, x 1000, a view 60 wide and a popup 400
                        // wide: 1000+30+200 = 1230 > 1080, so each arrow's X becomes 200 -
                        // (1080-1000-30) = 150.
                        imgTriangleTop.setX((popupView.getMeasuredWidth() / 2f) - (widthPixels - x - (view.getMeasuredWidth() / 2f)));
                        imgTriangleBottom.setX((popupView.getMeasuredWidth() / 2f) - (widthPixels - x - (view.getMeasuredWidth() / 2f)));
                    } else if ((x + view.getMeasuredWidth() / 2f - popupView.getMeasuredWidth() / 2f) < 0) {
                        // Handles the left edge. The arrow X is set to the same expression as the
                        // test, which is the negative amount by which a centered popup would
                        // extend past the left edge.
                        imgTriangleTop.setX(x - popupView.getMeasuredWidth() / 2f + view.getMeasuredWidth() / 2f);
                        imgTriangleBottom.setX(x - popupView.getMeasuredWidth() / 2f + view.getMeasuredWidth() / 2f);
                    }

                    // Sets a 10dp gap in pixels, for example 27 at a density of 2.75. Its sign is
                    // flipped when the popup goes above the target.
                    int yOff = (int) (10 * context.getResources().getDisplayMetrics().density);

                    // Not enough room below the target: point the popup upwards
                    if ((y - getStatusBarHeight(context) + view.getMeasuredHeight() + popupView.getMeasuredHeight() + yOff) > heightPixels) {
                        // This runs only when the popup does not fit below the target. With
                        // heightPixels 2000, status bar 60, y 1800, view 100, popup 300 and gap
                        // 27: 1740+100+300+27 = 2167 > 2000. Then 1740 is not below 327, so the
                        // bottom arrow is shown. When the popup fits below, the arrow visibility
                        // is left as the layout defines it.
                        if (y - getStatusBarHeight(context) < (popupView.getMeasuredHeight() + yOff)) {
                            imgTriangleTop.setVisibility(View.VISIBLE);
                            imgTriangleBottom.setVisibility(View.GONE);
                        } else {
                            imgTriangleTop.setVisibility(View.GONE);
                            imgTriangleBottom.setVisibility(View.VISIBLE);
                        }
                        yOff = -yOff;
                    }
                    Log.i(TAG, "showHelp: xOff = " + xOff);
                    Log.i(TAG, "showHelp: yOff = " + yOff);

                    // Pads the spotlight by 5dp around the target on every side, with y shifted up
                    // by the status bar height.
                    float radius = 5 * context.getResources().getDisplayMetrics().density;
                    spotLightView.setSpotlight(new RectF(x - radius, y - getStatusBarHeight(context) - radius, x + view.getMeasuredWidth() + radius, y - getStatusBarHeight(context) + view.getMeasuredHeight() + radius));
                    // Uses a transparent background, so only the dimming drawn by onDraw around
                    // the hole darkens the screen.
                    spotLightView.setBackgroundColor(Color.parseColor("#00000000"));
                    spotLightView.setVisibility(View.VISIBLE);

                    // The RecyclerView is frozen before the popup appears, so its layout stays put
                    // while the highlighted spot is shown.
                    freezeRecyclerView();
                    spotLightView.invalidate();

                    // The window size is forced to the measured size instead of being left at
                    // WRAP_CONTENT.
                    final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setHeight(popupView.getMeasuredHeight());
                    popupWindow.setWidth(popupView.getMeasuredWidth());
                    popupWindow.setElevation(5f);
                    popupWindow.showAsDropDown(view, xOff, yOff);

                    // The chain advances only when the popup is dismissed. The last step hides the
                    // spotlight and unfreezes the list.
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (item.getNextItem() != null)
                                showHelp(context, item.getNextItem(), spotLightView);
                            else {
                                spotLightView.setVisibility(View.GONE);
                                unFreezeRecyclerView();
                            }
                        }
                    });
                } else {

                    // With no target, an empty spotlight and a semi-transparent background dim the
                    // whole screen. The popup is centered on the spotlight view's window.
                    spotLightView.setSpotlight(new RectF());
                    spotLightView.setBackgroundColor(Color.parseColor("#80000000"));
                    spotLightView.setVisibility(View.VISIBLE);
                    freezeRecyclerView();
                    imgTriangleTop.setVisibility(View.GONE);
                    imgTriangleBottom.setVisibility(View.GONE);

                    final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setHeight(popupView.getMeasuredHeight());
                    popupWindow.setWidth(popupView.getMeasuredWidth());
                    popupWindow.setElevation(5f);
                    popupWindow.showAtLocation(spotLightView, Gravity.CENTER, 0, 0);

                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (item.getNextItem() != null)
                                showHelp(context, item.getNextItem(), spotLightView);
                            else {
                                spotLightView.setVisibility(View.GONE);
                                unFreezeRecyclerView();
                            }
                        }
                    });
                }

                // Runs for both the anchored and the centered popup, right after the popup is
                // shown. apply() writes the value asynchronously.
                sharedPreferences.edit().putBoolean(item.getTag(), false).apply();
            } else {
                // A chain made up only of seen steps ends here by hiding the spotlight and
                // unfreezing the list.
                if (item.getNextItem() != null)
                    showHelp(context, item.getNextItem(), spotLightView);
                else {
                    spotLightView.setVisibility(View.GONE);
                    unFreezeRecyclerView();
                }
            }
        } catch (Exception e) {
            // Any failure ends the journey, so the remaining steps are not shown. The spotlight is
            // hidden and the list is unfrozen.
            e.printStackTrace();
            if (spotLightView != null)
                spotLightView.setVisibility(View.GONE);
            unFreezeRecyclerView();
        }
    }

    /**
     * Looks up the platform status_bar_height dimen and returns 0 when it is not found.
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public static void setRecyclerView(RecyclerView recyclerView) {
        HelpUtils.recyclerView = recyclerView;
    }

    /**
     * Catches Throwable, so a failure here is only printed and never interrupts the help flow.
     */
    private static void freezeRecyclerView() {
        try {
            if (recyclerView != null) {
                recyclerView.suppressLayout(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void unFreezeRecyclerView() {
        try {
            if (recyclerView != null) {
                recyclerView.suppressLayout(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
