/*
 * Describes one step of a help journey: an optional target view to highlight, the message text, a
 * tag that serves as the preference key recording whether the step was seen, and an RTL flag.
 * HelpUtils links the steps through nextItem so that they form a singly linked chain.
 */
package ai.ixritra.aibooks.util.help;

import android.view.View;

public class HelpJourneyItem {

    private View view;
    private String message;
    private HelpJourneyItem nextItem;
    private String tag;

    /**
     * Defaults to true, and only the four-argument constructor or the setter can turn it off; it
     * controls whether the horizontal popup offset is mirrored in right-to-left layouts.
     */
    private boolean adjustRTL = true;

    public HelpJourneyItem(View view, String message, String tag) {
        this.view = view;
        this.message = message;
        this.tag = tag;
    }

    /**
     * Leaves the view null, so HelpUtils shows this step centered over a fully dimmed screen with
     * both arrows hidden.
     */
    public HelpJourneyItem(String message, String tag) {
        this.message = message;
        this.tag = tag;
    }

    public HelpJourneyItem(View view, String message, String tag, boolean adjustRTL) {
        this.view = view;
        this.message = message;
        this.tag = tag;
        this.adjustRTL = adjustRTL;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public HelpJourneyItem getNextItem() {
        return nextItem;
    }

    public void setNextItem(HelpJourneyItem nextItem) {
        this.nextItem = nextItem;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isAdjustRTL() {
        return adjustRTL;
    }

    public void setAdjustRTL(boolean adjustRTL) {
        this.adjustRTL = adjustRTL;
    }
}
