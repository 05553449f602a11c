/*
 * Supplies the pages of a debug pager: each position is read as an ordinal of
 * EditAlbumActivity.EditAlbumPageType and mapped to a freshly created fragment. The page count
 * equals the number of enum constants, so each ordinal gets a position. The context passed in must
 * be the EditAlbumActivity, because several pages are built from its maps.
 */
package ai.dalridex.ixritra.utils.debug;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Arrays;

public class EditAlbumPagerAdapter extends FragmentStatePagerAdapter {
    public static final String TAG = EditAlbumPagerAdapter.class.getName();

    private Context context;

    public EditAlbumPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Logs the full call stack at debug level on each call, showing what triggered fragment
        // creation.
        Log.d(TAG, "getItem: " + Arrays.toString(Thread.currentThread().getStackTrace()));
        EditAlbumActivity.EditAlbumPageType pageType = EditAlbumActivity.EditAlbumPageType.values()[position];
        // Casting before the switch means any other kind of context throws ClassCastException,
        // even for pages that do not need the activity.
        EditAlbumActivity editAlbumActivity = (EditAlbumActivity) context;
        switch (pageType) {
            case INFO:
                return EditAlbumInfoFragment.create();

            case QUALITY:
                return EditAlbumQualityFragment.create();

            case AI_RECOGNITION:
                // Only the AI recognition page passes false as the second argument; the
                // similar-group, moment and page views pass true.
                return EditAlbumFragments.create(editAlbumActivity.getCategoryMap(), false);

            case FACE_RECOGNITION:
                return EditAlbumFacesFragment.create();

            case ROUGH_SIMILAR_GROUP:
                return  EditAlbumSimilarityFragment.create();

            case SIMILAR_GROUP:
                return EditAlbumFragments.create(editAlbumActivity.getSimilarGroupMap(), true);

            case SALIENCY:
                return EditAlbumSaliencyFragment.create();

            case MOMENTS:
                return EditAlbumFragments.create(editAlbumActivity.getSubCollectionMap(), true);

            case PAGES:
                return EditAlbumFragments.create(editAlbumActivity.getPagesMap(), true);
        }
        // Any page type not handled by the switch gets no fragment.
        return null;
    }

    @Override
    public int getCount() {
        // Tied to the enum, so adding a constant adds a position that getItem must handle.
        return EditAlbumActivity.EditAlbumPageType.values().length;
    }
}
