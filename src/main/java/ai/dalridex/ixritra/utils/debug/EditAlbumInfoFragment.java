/*
 * Fills a debug summary screen for the collection held by the IxriTraUiEngine singleton: title,
 * subtitle, event dates and type, counts derived from the hosting EditAlbumActivity's media and
 * page lists, and one row per address. All figures are computed once, inside onCreateView, so the
 * screen shows the state at the moment its view is built. When the engine has no collection, every
 * text field is cleared and the location list stays empty.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EditAlbumInfoFragment extends Fragment {
    public static final String TAG = EditAlbumInfoFragment.class.getName();

    /**
     * Shared by every instance; hh with a gives a 12-hour clock with an AM/PM marker, in the
     * default locale and time zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd hh:mm a");

    private TopFaceInfo currentTopFace = new TopFaceInfo();

    public static EditAlbumInfoFragment create() {
        return new EditAlbumInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The host must be an EditAlbumActivity, or this cast throws ClassCastException before
        // anything is shown.
        final EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();
        final View view = inflater.inflate(R.layout.debug_photo_book_info, container, false);

        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
        TextView textTitle = view.findViewById(R.id.text_title);
        TextView textSubTitle = view.findViewById(R.id.text_sub_title);
        TextView textStart = view.findViewById(R.id.text_start);
        TextView textEnd = view.findViewById(R.id.text_end);
        TextView textType = view.findViewById(R.id.text_type);
        TextView textPhotoCount = view.findViewById(R.id.text_photo_count);
        TextView textMomentCount = view.findViewById(R.id.text_moment_count);
        TextView textPageCount = view.findViewById(R.id.text_page_count);
        TextView textPanoramaCount = view.findViewById(R.id.text_panorama_count);
        TextView textSpecialCollageCount = view.findViewById(R.id.text_special_collage_count);
        LinearLayout frameLocationList = view.findViewById(R.id.frame_location_list);
        // Empties the location container before addresses are appended, so only rows added below
        // appear in it.
        frameLocationList.removeAllViews();

        if (collectionWithIxriTra != null) {
            textTitle.setText(collectionWithIxriTra.getTitle());
            textSubTitle.setText(collectionWithIxriTra.getSubtitle());
            textStart.setText(String.format("Start : %s", SIMPLE_DATE_FORMAT.format(new Date(collectionWithIxriTra.getEventStartTime()))));
            // The end time may be absent; in that case the end field is cleared instead of
            // formatted.
            Long eventEndTime = collectionWithIxriTra.getEventEndTime();
            if (eventEndTime != null) {
                textEnd.setText(String.format("End : %s", SIMPLE_DATE_FORMAT.format(new Date(eventEndTime))));
            } else {
                textEnd.setText(null);
            }
            textType.setText(collectionWithIxriTra.getEventType());

            // Maps page index to the number of page entries at that index, later used to find
            // special collages.
            SparseArray<Integer> numPhotosInPages = new SparseArray<>();
            // Holds distinct file paths, so a photo placed on several pages counts once; a TreeSet
            // rejects a null path with NullPointerException.
            Set<String> shortlistedMedia = new TreeSet<>();
            List<CollectionMediaDescriptorDatabase.Media> collectionMediaList = editAlbumActivity.getMediaList();
            int numMoments = 0;
            int numPanoramas = 0;
            for (CollectionMediaDescriptorDatabase.Media media : collectionMediaList) {
                // numMoments ends as the largest sub-collection value, not a count of distinct
                // ones: values 1, 3, 2 give 3. Media without a sub-collection are skipped.
                if (media.getSubCollection() != null && numMoments < media.getSubCollection()) {
                    numMoments = media.getSubCollection().intValue();
                }

                // showing spread as panoramas
                if (MediaDescriptorDatabase.Medias.query(editAlbumActivity, media.getFilePath()).isPanorama()) {
                    // One database query is made per media item, so this loop costs one lookup per
                    // item in the collection.
                    numPanoramas++;
                }
            }
            int numPages = 0;
            for (CollectionMediaDescriptorDatabase.Page page : editAlbumActivity.getPageList()) {
                Long pageNumber = page.getPageIndex();
                if (pageNumber == null || pageNumber < 0) {     // exclude pages without a page index
                    continue;
                }
                shortlistedMedia.add(page.getFilePath());
                // Counts entries per index: three pages with index 2 give 1, then 2, then 3 stored
                // under key 2.
                Integer numPhotos = numPhotosInPages.get(pageNumber.intValue());
                if (numPhotos == null) {
                    numPhotosInPages.put(pageNumber.intValue(), 1);
                } else {
                    numPhotosInPages.put(pageNumber.intValue(), numPhotos + 1);
                }
                // numPages is the highest page index seen, not the number of entries: indexes 0, 1
                // and 5 give 5.
                if (numPages < pageNumber) {
                    numPages = pageNumber.intValue();
                }
            }
            int specialCollageCount = 0;
            // Walks the SparseArray by position, reading each key with keyAt and then its count.
            for (int i = 0; i < numPhotosInPages.size(); i++) {
                int numPhotos = numPhotosInPages.get(numPhotosInPages.keyAt(i));
                // if page contains 4 photos or more, we will consider it as Special Collage
                if (numPhotos >= 4) {
                    specialCollageCount++;
                }
            }
            // getIxriTra() must be non-null here; a null median is shown as 0 in the moment line.
            Long medianSubCollection = collectionWithIxriTra.getIxriTra().getMedianSubCollection();
            // Compares the full media count with the number of distinct paths placed on indexed
            // pages.
            textPhotoCount.setText(String.format("Collection: %d photos, shortlisted: %d photos", collectionMediaList.size(), shortlistedMedia.size()));
            textMomentCount.setText(String.format("Number of Moments: %d  (MMS: %d)", numMoments, medianSubCollection != null ? medianSubCollection : 0));
            textPageCount.setText(String.format("Number of Pages: %d", numPages));
            textPanoramaCount.setText(String.format("Panoramas: %d spreads", numPanoramas));
            textSpecialCollageCount.setText(String.format("Special Collages: %d pages", specialCollageCount));

            // A null address list leaves the location container empty.
            if (collectionWithIxriTra.getAddressList() != null) {
                for (String address : collectionWithIxriTra.getAddressList()) {
                    // Each address gets its own TextView built on the activity context.
                    TextView textLocation = new TextView(getActivity());
                    textLocation.setText(address);
                    frameLocationList.addView(textLocation);
                }
            }
        } else {
            // With no collection every field is cleared; the location container was already
            // emptied above.
            textTitle.setText(null);
            textSubTitle.setText(null);
            textStart.setText(null);
            textEnd.setText(null);
            textType.setText(null);
            textPhotoCount.setText(null);
            textMomentCount.setText(null);
            textPageCount.setText(null);
            textPanoramaCount.setText(null);
            textSpecialCollageCount.setText(null);
        }

        return view;
    }
}
