/*
 * Abstract fragment for one photo source of the picker, whose subclasses supply the filter,
 * selection and back hooks; it also keeps lists of disabled and pre-selected paths and a request
 * code.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PhotoPickerSourceFragment extends Fragment {
    int requestCode;
    List<String> disabledItems = new ArrayList<>();
    List<String> preSelectedItems = new ArrayList<>();

    abstract void applyFilter(MediaPicker.Category category);

    abstract void addSelectedPhoto(GalleryPhoto galleryPhoto);

    abstract void removeSelectedPhoto(GalleryPhoto galleryPhoto);

    abstract boolean onBackPressed();

    /**
     * Appends to the existing list rather than replacing it, so two calls keep both sets,
     * duplicates included.
     */
    void setDisabledItems(ArrayList<String> disabledPhotos) {
        disabledItems.addAll(disabledPhotos);
    }

    void setPreSelectedItems(ArrayList<String> preSelectedPhotos) {
        preSelectedItems.addAll(preSelectedPhotos);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
