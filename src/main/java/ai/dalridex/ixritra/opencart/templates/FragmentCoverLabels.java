/*
 * Fragment that shows one label's name and its cover templates in a five-column grid backed by
 * CoverTemplateAdapter. It is made with newInstance and then handed its label through setLabel
 * before it is created. onCreate reads productId, and the label when the field is empty, back from
 * the arguments, and onViewCreated builds the adapter from them. The tap callback is a static
 * field shared by every instance.
 */
package ai.dalridex.ixritra.opencart.templates;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.item.Label;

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

import com.google.gson.Gson;

public class FragmentCoverLabels extends Fragment {
    public static final String TAG = FragmentCoverLabels.class.getSimpleName();
    private CoverTemplateAdapter coverTemplateAdapter;
    private int productId;
    private Label label;
    private RecyclerView rvTemplatesInLabel;
    /**
     * Being static, it outlives recreation, but each newInstance call replaces it for every
     * FragmentCoverLabels, including ones already shown.
     */
    private static CoverTemplateAdapter.callback callback;

    public FragmentCoverLabels() {
        Log.i(TAG, "FragmentCoverLabels: constructor");
    }

    public static FragmentCoverLabels newInstance(int productId, CoverTemplateAdapter.callback callback) {
        try {
            Log.i(TAG, "newInstance: productId: " + productId + ", callback: " + callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        FragmentCoverLabels fragment = new FragmentCoverLabels();

        try {
            Bundle args = new Bundle();
            // The arguments carry productId and, after setLabel, the label JSON, so both return
            // when the system recreates the fragment.
            args.putInt("productId", productId);
            fragment.setArguments(args);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            FragmentCoverLabels.callback = callback;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.i(TAG, "onCreate: savedInstanceState: " + savedInstanceState);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        try {
            if (this.getArguments() != null) {
                // A missing productId reads as 0.
                productId = this.getArguments().getInt("productId", 0);
                Log.i(TAG, "onCreate: productId: " + productId);
                // After recreation setLabel is not called again; the label comes back from the arguments.
                if (label == null) {
                    // If no label was ever saved, getString gives null, Gson returns null for it,
                    // and label stays null.
                    label = new Gson().fromJson(this.getArguments().getString("label"), Label.class);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            Log.i(TAG, "onOptionsItemSelected: item: " + item);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Log.i(TAG, "onCreateView: inflater: " + inflater + ", container: " + container + ", savedInstanceState: " + savedInstanceState);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return inflater.inflate(R.layout.item_cover_laber, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            Log.i(TAG, "onViewCreated: productId: " + productId + ", callback: " + callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onViewCreated(view, savedInstanceState);

        try {
            TextView txtCoverLabelTitle = view.findViewById(R.id.txt_cover_label_title);
            rvTemplatesInLabel = view.findViewById(R.id.rv_templates_in_label);
            TextView txtCoverLabelDescription = view.findViewById(R.id.txt_cover_label_description);

            rvTemplatesInLabel.setHasFixedSize(true);
            // Five columns, matching the /5 that CoverTemplateAdapter uses to size each cell.
            rvTemplatesInLabel.setLayoutManager(new GridLayoutManager(getContext(), 5));
            try {
                Log.i(TAG, "onViewCreated: label.getName(): " + label.getName() + ", label.getTemplates().size(): " + label.getTemplates().size());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // With a null label this throws; the outer catch only prints it, and the grid is left
            // with no adapter.
            txtCoverLabelTitle.setText(label.getName());

            // The static callback is passed on, so taps reach whichever listener newInstance set
            // last.
            coverTemplateAdapter = new CoverTemplateAdapter(getActivity(), productId, label.getTemplates(), callback);
            rvTemplatesInLabel.setAdapter(coverTemplateAdapter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The label is also kept in the arguments, so it survives recreation.
     */
    public void setLabel(Label label) {
        try {
            Log.i(TAG, "setLabel: label: " + label);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        this.label = label;
        // If the fragment has no arguments, the label lives only in the field and is lost when the
        // fragment is recreated.
        if (this.getArguments() != null) {
            this.getArguments().putString("label", new Gson().toJson(label));
        }
    }
}
