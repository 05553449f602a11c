/*
 * Binds a group header row: the bound value is turned into a string, passed through the category
 * display-name formatter, and shown in the row's text view.
 */
package ai.dalridex.ixritra.utils.debug.view;

import ai.dalridex.ixritra.R;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class GroupViewHolder extends GroupedCursorRecyclerViewAdapter.ViewHolder
{
    public static final String TAG = "GroupViewHolder";

    TextView textView;

    public GroupViewHolder(View itemView) { super(itemView); }

    private Context getContext(){
        return itemView.getContext();
    }


    @Override
    public void onBindViewHolder(Object data, int position)
    {
        super.onBindViewHolder(data, position);

        String title = data.toString();
        Log.d(TAG, "title: " + title);

        // The text view is looked up on every bind rather than once in the constructor.
        textView = itemView.findViewById(R.id.textView2);
        // For a key such as beach_day the formatter returns Beach Day with a trailing space.
        String displayString = StringUtils.getDisplayNameForCategory(title);

        if(displayString == "None"){
            textView.setText(title);
            Log.d(TAG, "onBindViewHolder: string" + title );
        }else{
            textView.setText(displayString);
        }
    }

    @Override
    public void onViewRecycled()
    {
        super.onViewRecycled();

    }
}
