/*
 * Binds a list of folder names to rows that each hold a name label, a switch and a radio button.
 * Both toggles show whether the name is in selectedFolderList, and every tap or toggle is
 * forwarded to an OnItemClickListener with the row position and folder name. The two lists are
 * replaced wholesale by updateFolderList and updateSelectedFolderList, which rebind all rows.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.dalridex.ixritra.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class NaviFolderSelectionAdapter extends RecyclerView.Adapter<NaviFolderSelectionAdapter.ViewHolder> {
    private static final String TAG = NaviFolderSelectionAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private ArrayList<String> folderList = new ArrayList<String>();
    private ArrayList<String> selectedFolderList = new ArrayList<String>();
    private OnItemClickListener mItemClickListener;
    private Context context;
    /**
     * Toggle callbacks are forwarded only while this flag is true.
     */
    private boolean isNeedToUpdate = true;

    public NaviFolderSelectionAdapter(Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_navi_folder_selection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String folderName = folderList.get(position);
        holder.tvFolderName.setText(folderName);
        holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    // A tap on the label is always reported with isMainClick set to true.
                    mItemClickListener.OnNaviItemClick(view, position, true, folderList.get(position));
                }
            }
        });

        Log.i(TAG, "onBindViewHolder: folderList.get(position): " + folderList.get(position));
        boolean isSwitchChecked = selectedFolderList.contains(folderList.get(position));
        // Clearing the listener before setChecked stops a recycled row from reporting the
        // programmatic state change to the previous row's listener.
        holder.switchFolderName.setOnCheckedChangeListener(null);
        holder.switchFolderName.setChecked(isSwitchChecked);
        holder.switchFolderName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: buttonView" + buttonView.getText() +
                        ", isNeedToUpdate: " + isNeedToUpdate);
                // Reports user toggles only when a listener is set; the position is the one
                // captured at bind time.
                if (mItemClickListener != null && isNeedToUpdate == true) {
                    mItemClickListener.OnNaviSwitchChanged(buttonView, position, isChecked, folderList.get(position));
                }
            }
        });

        // The radio button mirrors the same membership test as the switch, so both show the same
        // state after a bind.
        boolean isRadioChecked = selectedFolderList.contains(folderList.get(position));
        holder.rbFolderName.setOnCheckedChangeListener(null);
        holder.rbFolderName.setChecked(isRadioChecked);
        holder.rbFolderName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: buttonView" + buttonView.getText() +
                        ", isNeedToUpdate: " + isNeedToUpdate);
                if (mItemClickListener != null && isNeedToUpdate == true) {
                    mItemClickListener.OnNaviRadioButtonChanged(buttonView, position, isChecked, folderList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return folderList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFolderName;
        Switch switchFolderName;
        AppCompatRadioButton rbFolderName;

        ViewHolder(final View itemView) {
            super(itemView);

            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            switchFolderName = itemView.findViewById(R.id.switchFolderName);
            rbFolderName = itemView.findViewById(R.id.rbFolderName);
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    // receives item clicks and switch / radio button changes
    public interface OnItemClickListener {
        void OnNaviItemClick(View view, int position, boolean isMainClick, String displayName);

        void OnNaviSwitchChanged(View buttonView, int position, boolean isChecked, String displayName);

        void OnNaviRadioButtonChanged(View buttonView, int position, boolean isChecked, String displayName);
    }

    /**
     * A null or empty list leaves the current folders in place. All rows are rebound after the
     * names are replaced.
     */
    public void updateFolderList(ArrayList<String> folderList) {
        if (folderList != null && folderList.size() > 0) {
            Log.i(TAG, "updateFolderList: folderList.size(): " + folderList.size());
            this.folderList.clear();
            this.folderList.addAll(folderList);
            notifyDataSetChanged();
        } else {
            Log.i(TAG, "updateFolderList: no folder list!");
        }
    }

    /**
     * Replaces the checked set and rebinds every row. A null or empty list is ignored, so this
     * method cannot clear all selections.
     */
    public void updateSelectedFolderList(ArrayList<String> selectedFolders) {
        if (selectedFolders != null && selectedFolders.size() > 0){
            Log.i(TAG, "updateSelectedFolderList: selectedFolderList.size(): " + selectedFolders.size());
            selectedFolderList.clear();
            selectedFolderList.addAll(selectedFolders);

            for (String selectedFolderName : selectedFolders) {
                Log.i(TAG, "updateSelectedFolderList: selectedFolderName: " + selectedFolderName);
            }

            notifyDataSetChanged();
        }
    }
}
