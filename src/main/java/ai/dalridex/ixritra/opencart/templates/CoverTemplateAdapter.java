/*
 * Binds a list of cover template names to square grid cells and reports taps through a callback.
 * The constructor copies and sorts the names once. For each name, onBindViewHolder then combines
 * three sources: TemplateUtil says whether it is on disk, CoverLayoutEngine's DOWNLOAD list gives
 * any running download and its progress, and IxriTraUiEngine's current ixritra decides the
 * highlight. Thumbnails come from TemplateManager's data through setTemplateThumbnail.
 */
package ai.dalridex.ixritra.opencart.templates;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for the cover templates of one label. Each cell shows the template thumbnail, a
 * download icon or progress bar, and a highlight when it matches the ixritra's current cover
 * template.
 */
public class CoverTemplateAdapter extends RecyclerView.Adapter<CoverTemplateAdapter.TemplateViewHolder> {
    public static final String TAG = CoverTemplateAdapter.class.getSimpleName();

    /**
     * Receives cell taps; this adapter always passes true for isTemplate together with the tapped
     * template name.
     */
    public interface callback {
        void onTemplateClicked(boolean isTemplate, String name);
    }

    private Context mContext;
    private int productId;
    /**
     * Template names in display order, indexed by grid position; it starts empty, so a null input
     * list gives zero items.
     */
    private List<String> templates = new ArrayList<>();
    /**
     * May be null, in which case taps are ignored.
     */
    private callback listener;
    /**
     * Each TemplateViewHolder constructor overwrites this, so it wraps the edit-page frame of the
     * most recently created holder.
     */
    private PageViewBuilder pageViewBuilder;

    CoverTemplateAdapter(Context context, int productId, List<String> templates, callback listener) {
        this.mContext = context;
        this.productId = productId;

        if (templates != null) {
            Log.i(TAG, "CoverTemplateAdapter: templates.size: " + templates.size());
        }

        if (templates != null) {
            // The caller's list is copied rather than kept, so later changes to it don't reach the
            // grid.
            this.templates.clear();
            this.templates.addAll(templates);
            try {
                // The sorted list replaces the copy only when sorting succeeds; if it throws, the
                // names keep their input order.
                this.templates = TemplateUtil.sortTemplateNamesByOrder(context, this.templates);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        this.listener = listener;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(mContext)
                .inflate(R.layout.item_cover_template_list_v2, null, false);
        return new TemplateViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CoverTemplateAdapter.TemplateViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder: DOWNLOAD TEMPLATE position: " + position);
        final String templateId = templates.get(position);

        Log.i(TAG, "onBindViewHolder: need to add to coverLayoutEngine: " + templateId);

        // Each bind resets the edit frame and image, because RecyclerView reuses holders that may
        // still show another template's state.
        holder.frameEditPage.setVisibility(View.GONE);
        holder.ivCover.setVisibility(View.VISIBLE);
        setTemplateThumbnail(templateId, holder.ivCover);

        // This first sets the download icon from the disk check alone; the download branch below
        // can change it again.
        if (TemplateUtil.isDownloadedTemplate(mContext, templateId)) {
            holder.frmDownloadIcon.setVisibility(View.GONE);
        } else {
            holder.frmDownloadIcon.setVisibility(View.VISIBLE);
        }

        // templateId is captured per bind, so a recycled holder reports the name it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTemplateClicked(true, templateId);
                }
            }
        });

        Log.i(TAG, "onBindViewHolder: templateId: " + templateId);
        // A name missing from the DOWNLOAD map gives null, which falls through to the selection
        // branch.
        CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);

        // Download state takes precedence: a cover that is in the downloads list and still needs
        // downloading is never highlighted.
        if (coverLayout != null && CoverControlBuilder.isCoverInDownloadsList(coverLayout.getName()) && coverLayout.isNeedToDownload()) {
            Log.i(TAG, "onBindViewHolder: coverLayout: " + coverLayout.getName() + ", coverLayout.getDownloadProgress(): " + coverLayout.getDownloadProgress());
            // For example, progress 40 hides the icon, sets the bar to 40 and shows it, while
            // progress 0 shows the download icon instead.
            if (coverLayout.getDownloadProgress() > 0) {
                // draw the progress indicator
                if (holder.frmDownloadIcon != null) {
                    holder.frmDownloadIcon.setVisibility(View.GONE);
                }

                if (holder.downloadingProgressBar != null) {
                    holder.downloadingProgressBar.setProgress(coverLayout.getDownloadProgress());
                }

                if (holder.frmDownloadingProgress != null) {
                    holder.frmDownloadingProgress.setVisibility(View.VISIBLE);
                }
                if (holder.frmTemplateSelection != null) {
                    holder.frmTemplateSelection.setVisibility(View.GONE);
                }
                // Both download cases use the plain colorIron background, which clears any
                // highlight a recycled cell still carried.
                holder.frmSelectedBG.setBackgroundColor(holder.frmSelectedBG.getContext().getResources().getColor(R.color.colorIron));
                Log.i(TAG, "onBindViewHolder: frmDownloadingProgress VISIBLE coverLayoutPosition: " + coverLayout.getName());
            } else {
                if (holder.frmDownloadIcon != null) {
                    holder.frmDownloadIcon.setVisibility(View.VISIBLE);
                }
                if (holder.frmTemplateSelection != null) {
                    holder.frmTemplateSelection.setVisibility(View.GONE);
                }
                holder.frmSelectedBG.setBackgroundColor(holder.frmSelectedBG.getContext().getResources().getColor(R.color.colorIron));
                if (coverLayout != null) {
                    Log.i(TAG, "onBindViewHolder: frmDownloadIcon VISIBLE coverLayoutPosition: " + coverLayout.getName());
                } else {
                    Log.i(TAG, "onBindViewHolder: frmDownloadIcon VISIBLE coverLayoutPosition is null!");
                }
            }
        } else {
            Log.i(TAG, "onBindViewHolder: no need to download! coverLayout: " + coverLayout + ", ixritra: " + IxriTraUiEngine.getInstance().getIxriTra());
            // A cover counts as selected when its name matches the ixritra's cover template,
            // ignoring case. This needs IxriTraUiEngine to hold a ixritra whenever coverLayout
            // has a name.
            if (coverLayout != null && coverLayout.getName() != null && coverLayout.getName().equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                // Each outcome sets both the selection frame and the background, so no stale
                // highlight survives recycling.
                holder.frmTemplateSelection.setVisibility(View.VISIBLE);
                holder.frmSelectedBG.setBackgroundColor(holder.frmSelectedBG.getContext().getResources().getColor(R.color.colorEditTopBarSecondarySelected));
            } else {
                holder.frmTemplateSelection.setVisibility(View.GONE);
                holder.frmSelectedBG.setBackgroundColor(holder.frmSelectedBG.getContext().getResources().getColor(R.color.colorIron));
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no template names there is nothing to bind, so the count is zero; the size of
        // CoverLayoutEngine's default cover list is only logged.
        if (templates.size() == 0) {
            Log.i(TAG, "getItemCount: CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.TEMPLATE).size(): " + CoverLayoutEngine.getCoverList().size());
            return 0;
        } else {
            Log.i(TAG, "getItemCount: templates.size(): " + templates.size());
            return templates.size();
        }
    }

    /**
     * Prefers icon.png from the template's local folder and falls back to the thumbnail's original
     * URL. Without a TemplateData entry it leaves the image as it is, and any error is only
     * printed.
     */
    private void setTemplateThumbnail(String template, ImageView mImageThumb) {
        try {
            TemplateData templateData = TemplateManager.getTemplateDataMap().get(template);
            if (templateData != null) {
                Log.i(TAG, "setTemplateThumbnail: templateId: " + template + ", templateData.getRevision(): " + templateData.getRevision());
                File file = new File(TemplateUtil.getTemplateFolder(mContext, template), "icon.png");
                if (file.exists()) {
                    Log.i(TAG, "setTemplateThumbnail: >> with icon");
                    // The signature is the template revision, so when it changes (say from 3 to 4)
                    // Glide uses a new cache key and reloads, even though the path is the same.
                    Glide.with(mImageThumb.getContext()).load(file.getAbsolutePath()).signature(new ObjectKey(templateData.getRevision())).centerCrop()
                            .into(mImageThumb);
                } else {
                    Log.i(TAG, "setTemplateThumbnail: >> with url");
                    // Nothing is loaded when the thumbnail or its original URL is missing.
                    if (templateData != null && templateData.getThumbnail() != null && templateData.getThumbnail().getOriginal() != null)
                        Glide.with(mImageThumb.getContext()).load(templateData.getThumbnail().getOriginal()).signature(new ObjectKey(templateData.getRevision())).centerCrop()
                                .into(mImageThumb);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the cell's views and sizes them from the screen width, once per created holder rather
     * than once per bind.
     */
    class TemplateViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout frmCoverRoot;
        CardView frmCover;
        ImageView ivCover;
        ConstraintLayout frmTemplateSelection;
        ConstraintLayout frmDownloadIcon;
        ConstraintLayout frmDownloadingProgress;
        ProgressBar downloadingProgressBar;
        FrameLayout frmSelectedBG;
        ConstraintLayout frameEditPage;


        TemplateViewHolder(View v) {
            super(v);
            frmCoverRoot = v.findViewById(R.id.frm_cover_root);
            frmCover = v.findViewById(R.id.frm_cover);
            ivCover = v.findViewById(R.id.iv_cover);
            frmTemplateSelection = v.findViewById(R.id.frmTemplateSelection);
            frmDownloadIcon = v.findViewById(R.id.frmDownloadIcon);
            frmDownloadingProgress = v.findViewById(R.id.frmDownloadingProgress);
            downloadingProgressBar = v.findViewById(R.id.downloadingProgressBar);
            frmSelectedBG = v.findViewById(R.id.frmSelectedBG);
            frameEditPage = v.findViewById(R.id.frame_page_spread_cover);
            pageViewBuilder = new PageViewBuilder(frameEditPage);


            // The cover is a fifth of 76% of the screen width, less 2.8% of it; on 1080 px that is
            // 164.16 - 30.24 = 133.92, truncated to 133. The /5 matches the five-column grid in
            // FragmentCoverLabels.
            frmCover.getLayoutParams().width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.76f/5f -
                                            mContext.getResources().getDisplayMetrics().widthPixels * 0.028f);
            frmCover.getLayoutParams().height = frmCover.getLayoutParams().width;

            // The root takes the full share, 164 px on a 1080 px screen, which leaves about 31 px
            // around the square cover.
            frmCoverRoot.getLayoutParams().width = (int)(mContext.getResources().getDisplayMetrics().widthPixels * 0.76f/5f);
            frmCoverRoot.getLayoutParams().height = frmCoverRoot.getLayoutParams().width;

        }
    }
}
