/*
 * Lists folder names in a RecyclerView where each row shows the name, a switch and a radio button.
 * A row's switch and radio button are checked when its name is in the selected list. Taps on the
 * name and changes to either control go to a single listener along with the row position and
 * folder name. updateFolderList and updateSelectedFolderList replace the two lists; each ignores
 * null or empty input and otherwise rebinds all rows.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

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
    private final static String TAG = "NaviFolderSelectionAdapter";

    private LayoutInflater mInflater;
    /**
     * This listener receives every row event; while it is null, events are dropped.
     */
    private OnItemClickListener mItemClickListener;

    //store all folders
    private ArrayList<String> folderList = new ArrayList<String>();
    //store selected folders
    private ArrayList<String> selectedFolderList = new ArrayList<String>();

    private Context context;
    private boolean isNeedToUpdate = true;

    public NaviFolderSelectionAdapter(final Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }


    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_navi_folder_selection, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Position and name are captured at bind time. Both update methods call
        // notifyDataSetChanged, which rebinds the rows so these captured values stay current.
        holder.tvFolderName.setText(folderList.get(position));
        holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // For a tap on the name the isSelected argument is always true, whatever the
                    // row's checked state.
                    mItemClickListener.OnNaviItemClick(v, position, true, folderList.get(position));
                }
            }
        });
        Log.i(TAG, "onBindViewHolder: folderList.get(position): "+folderList.get(position));
        // The old listener is removed before setChecked so that restoring the state on a recycled
        // row does not report a change for the row it showed before.
        holder.switchFolderName.setOnCheckedChangeListener(null);
        holder.switchFolderName.setChecked(selectedFolderList.contains(folderList.get(position)));
        holder.switchFolderName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: buttonView"+buttonView.getText() +", isNeedToUpdate: "+isNeedToUpdate);
                // This fires only for changes made while the new listener is attached, which
                // includes the user's own toggles.
                if(mItemClickListener != null && isNeedToUpdate == true) {
                    mItemClickListener.OnNaviSwitchChanged(buttonView, position, isChecked, folderList.get(position));
                }
            }
        });
        holder.rbFolderName.setOnCheckedChangeListener(null);
        // The radio button uses the same selected test as the switch, so both show the same state
        // after binding.
        holder.rbFolderName.setChecked(selectedFolderList.contains(folderList.get(position)));
        holder.rbFolderName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: buttonView"+buttonView.getText() +", isNeedToUpdate: "+isNeedToUpdate);
                if(mItemClickListener != null && isNeedToUpdate == true) {
                    mItemClickListener.OnNaviRadioButtonChanged(buttonView, position, isChecked, folderList.get(position));
                }
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return folderList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFolderName;
        Switch switchFolderName;
        AppCompatRadioButton rbFolderName;;

        ViewHolder(View itemView) {
            super(itemView);
            tvFolderName = (TextView) itemView.findViewById(R.id.tvFolderName);
            switchFolderName = (Switch) itemView.findViewById(R.id.switchFolderName);
            rbFolderName = (AppCompatRadioButton)itemView.findViewById(R.id.rbFolderName);
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    // callbacks for click and check events of a row
    public interface OnItemClickListener {
        void OnNaviItemClick(View view, int position, boolean isSelected, String folderName);

        void OnNaviSwitchChanged(View view, int position,boolean isSelected, String folderName);

        void OnNaviRadioButtonChanged(View view, int position,boolean isSelected, String folderName);
    }

    /**
     * Replaces the names only when the new list is non-empty; null or empty keeps the old ones.
     * All rows are rebound after the names are replaced.
     */
    public void updateFolderList(ArrayList<String> folderList){
        if(folderList != null && folderList.size() > 0){
            Log.i(TAG, "updateFolderList: folderList.size(): "+folderList.size());
            this.folderList.clear();
            this.folderList.addAll(folderList);
            notifyDataSetChanged();
        }else{
            Log.i(TAG, "updateFolderList: no folder list!");
        }
    }

    /**
     * Copies the names that later binds will check. A null or empty list is ignored, so this
     * method cannot clear an earlier selection, and names not in the folder list match no row.
     */
    public void updateSelectedFolderList(ArrayList<String> selectedFolderList){
        if(selectedFolderList != null && selectedFolderList.size() > 0){
            Log.i(TAG, "updateSelectedFolderList: selectedFolderList.size(): "+selectedFolderList.size());
            this.selectedFolderList.clear();
            this.selectedFolderList.addAll(selectedFolderList);
            for(String selectedFolderName : selectedFolderList){
                Log.i(TAG, "updateSelectedFolderList: selectedFolderName: "+selectedFolderName);
            }
            notifyDataSetChanged();
        }
    }
}
