/*
 * Shows a titled five-column grid of fonts through a FontsAdapterV2 and marks one font as
 * selected. The selected index and the title label are written to the saved-state bundle and read
 * back in onCreate, so both survive recreation. The adapter's callback comes from the constructor,
 * or else from a parent fragment or the hosting activity that implements it. The label must be set
 * before the view is built to appear in the title. Index changes made after the view exists are
 * pushed straight to the adapter.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FragmentFonts extends Fragment {

    public static final String TAG = FragmentFonts.class.getSimpleName();

    private FontsAdapterV2 fontsAdapter;
    private RecyclerView rvTemplatesInLabel;
    private String fontLable;
    private int selectedFontIndex = 0;
    private FontsAdapterV2.callback callback;

    private static final String KEY_SELECTED_FONT_INDEX = "selected_font_index";
    private static final String KEY_FONT_LABEL = "font_label";

    public FragmentFonts() {
    }

    /**
     * The framework rebuilds fragments through the no-argument constructor, so values given here
     * are lost on recreation; onCreate restores the index from the bundle and looks up the
     * callback again.
     */
    public FragmentFonts(int selectedFontIndex, FontsAdapterV2.callback callback) {
        Log.i(TAG, "FragmentFonts: selectedFontIndex: " + selectedFontIndex);
        this.selectedFontIndex = selectedFontIndex;
        this.callback = callback;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current field value is the fallback default, so a bundle without these keys leaves
        // the constructor or setter values in place.
        if (savedInstanceState != null) {
            selectedFontIndex = savedInstanceState.getInt(KEY_SELECTED_FONT_INDEX, selectedFontIndex);
            fontLable = savedInstanceState.getString(KEY_FONT_LABEL, fontLable);
        }
        // A callback given to the constructor wins; otherwise the parent fragment is checked
        // before the activity, and if neither implements the interface the callback stays null.
        if (callback == null) {
            if (getParentFragment() instanceof FontsAdapterV2.callback) {
                callback = (FontsAdapterV2.callback) getParentFragment();
            } else if (getActivity() instanceof FontsAdapterV2.callback) {
                callback = (FontsAdapterV2.callback) getActivity();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_FONT_INDEX, selectedFontIndex);
        outState.putString(KEY_FONT_LABEL, fontLable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_cover_laber, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated: ");

        TextView txtCoverLabelTitle = (TextView) view.findViewById(R.id.txt_cover_label_title);
        rvTemplatesInLabel = view.findViewById(R.id.rv_templates_in_label);
        TextView txtCoverLabelDescription = view.findViewById(R.id.txt_cover_label_description);
        rvTemplatesInLabel.setHasFixedSize(true);

        // Fonts are shown in a grid of five columns
        rvTemplatesInLabel.setLayoutManager(new GridLayoutManager(getContext(), 5));

        // The title is read only once here, so a label set later through setLabel is stored but
        // not shown until the view is created again.
        txtCoverLabelTitle.setText(fontLable);

        // A new adapter is built on every view creation and takes the index held at that moment,
        // which may have been restored from the bundle.
        fontsAdapter = new FontsAdapterV2(getActivity(), callback);
        Log.i(TAG, "onViewCreated: selectedFontIndex: " + selectedFontIndex);
        fontsAdapter.setSelectedIndex(selectedFontIndex);
        rvTemplatesInLabel.setAdapter(fontsAdapter);


    }



    /**
     * Only stores the label; it reaches the screen on the next onViewCreated.
     */
    public void setLabel(String lable) {
        this.fontLable = lable;
    }

    /**
     * Also updates the adapter, so it needs onViewCreated to have built fontsAdapter first.
     */
    public void setSelectedFontIndex(int index){
        this.selectedFontIndex = index;
        this.fontsAdapter.setSelectedIndex(index);
    }
}
