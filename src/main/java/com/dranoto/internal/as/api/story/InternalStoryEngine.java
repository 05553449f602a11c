/*
 * Implements StoryEngine with every engine method as a stub. Each method that has a result type
 * returns null, and cancelCreateStory and close do nothing. The nested classes are holders for
 * inputs and story data, with setters that store the value as given and return this for chaining.
 * PreviewIxritraParams and RenderIxritraParams keep nothing at all. The engine and these classes
 * share no state, so no call order is enforced.
 */
package com.dranoto.internal.as.api.story;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.as.api.story.StoryEngine;

import java.util.List;

public class InternalStoryEngine implements StoryEngine {
    /**
     * A caller that reads any field of this result throws NullPointerException, and the same holds
     * for every result method below.
     */
    @Override
    public Initialize.Result initialize(Initialize.Params p) {
        return null;
    }

    @Override
    public PrepareStoryList.Result prepareStoryList(PrepareStoryList.Params p) {
        return null;
    }

    @Override
    public RetrieveStoryList.Result retrieveStoryList(RetrieveStoryList.Params p) {
        return null;
    }

    @Override
    public RetrieveStory.Result retrieveStory(RetrieveStory.Params p) {
        return null;
    }

    @Override
    public CreateStory.Result createStory(CreateStory.Params p) {
        return null;
    }

    /**
     * Empty, since nothing here starts a creation that could be stopped.
     */
    @Override
    public void cancelCreateStory() {
    }

    @Override
    public PreviewIxritra.Result previewIxritra(PreviewIxritra.Params p) {
        return null;
    }

    @Override
    public RenderIxritra.Result renderIxritra(RenderIxritra.Params p) {
        return null;
    }

    @Override
    public void close() {
    }


    /**
     * Has no fields; initialize ignores its argument anyway.
     */
    public static class InitializeParams implements Initialize.Params {

    }

    /**
     * Inputs for prepareStoryList. The folder list is kept by reference, so later changes to the
     * caller's list show through here.
     */
    public static class PrepareStoryListParams implements PrepareStoryList.Params {
        private Context context;
        private PrepareStoryList.CallBack callBack;
        private List<String> folderList;

        public Context getContext() {
            return context;
        }

        @Override
        public PrepareStoryListParams setContext(Context context) {
            this.context = context;
            return this;
        }

        public PrepareStoryList.CallBack getCallBack() {
            return callBack;
        }

        @Override
        public PrepareStoryListParams setCallBack(PrepareStoryList.CallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public List<String> getFolderList() {
            return folderList;
        }

        @Override
        public PrepareStoryListParams setFolderList(List<String> folderList) {
            this.folderList = folderList;
            return this;
        }
    }

    /**
     * Holds only a context and a callback; nothing else is read for retrieving a list.
     */
    public static class RetrieveStoryListParams implements RetrieveStoryList.Params {
        private RetrieveStoryList.CallBack callBack;
        private Context context;

        public Context getContext() {
            return context;
        }

        @Override
        public RetrieveStoryListParams setContext(Context context) {
            this.context = context;
            return this;
        }

        public RetrieveStoryList.CallBack getCallBack() {
            return callBack;
        }

        @Override
        public RetrieveStoryListParams setCallBack(RetrieveStoryList.CallBack callBack) {
            this.callBack = callBack;
            return this;
        }
    }

    /**
     * storyId is stored as any String, with no check for null or empty.
     */
    public static class RetrieveStoryParams implements RetrieveStory.Params {
        private Context context;
        /**
         * This class spells it "callback" with setCallback, unlike setCallBack in the two classes
         * above.
         */
        private RetrieveStory.CallBack callback;
        private String storyId;


        public Context getContext() {
            return context;
        }

        @Override
        public RetrieveStoryParams setContext(Context context) {
            this.context = context;
            return this;
        }

        public String getStoryId() {
            return storyId;
        }

        @Override
        public RetrieveStoryParams setStoryId(String storyId) {
            this.storyId = storyId;
            return this;
        }

        public RetrieveStory.CallBack getCallback() {
            return callback;
        }

        @Override
        public RetrieveStoryParams setCallback(RetrieveStory.CallBack callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * Inputs for createStory. Fields default to null, false and 0, and nothing here checks that
     * minimumNumberOfPages is at most maximumNumberOfPages or that either is positive.
     */
    public static class CreateStoryParams implements CreateStory.Params {
        private Context context;
        private String type;
        /**
         * bookSizeList and modeList hold free strings; this class enforces no set of allowed
         * values.
         */
        private List<String> bookSizeList;
        private List<String> modeList;
        private Story story;
        private List<String> mediaPathList;
        private boolean layFlat;
        private int minimumNumberOfPages;
        private int maximumNumberOfPages;
        private CreateStory.CallBack callback;

        public Context getContext() {
            return context;
        }

        @Override
        public CreateStoryParams setContext(Context context) {
            this.context = context;
            return this;
        }

        public String getType() {
            return type;
        }

        @Override
        public CreateStoryParams setType(String type) {
            this.type = type;
            return this;
        }

        public List<String> getBookSizeList() {
            return bookSizeList;
        }

        @Override
        public CreateStoryParams setBookSizeList(List<String> bookSizeList) {
            this.bookSizeList = bookSizeList;
            return this;
        }

        public List<String> getModeList() {
            return modeList;
        }

        @Override
        public CreateStoryParams setModeList(List<String> modeList) {
            this.modeList = modeList;
            return this;
        }

        public Story getStory() {
            return story;
        }

        @Override
        public CreateStoryParams setStory(Story story) {
            this.story = story;
            return this;
        }

        public List<String> getMediaPathList() {
            return mediaPathList;
        }

        @Override
        public CreateStoryParams setMediaPathList(List<String> mediaPathList) {
            this.mediaPathList = mediaPathList;
            return this;
        }

        public boolean isLayFlat() {
            return layFlat;
        }

        @Override
        public CreateStoryParams setLayFlat(boolean layFlat) {
            this.layFlat = layFlat;
            return this;
        }

        public int getMinimumNumberOfPages() {
            return minimumNumberOfPages;
        }

        @Override
        public CreateStoryParams setMinimumNumberOfPages(int minimumNumberOfPages) {
            this.minimumNumberOfPages = minimumNumberOfPages;
            return this;
        }

        public int getMaximumNumberOfPages() {
            return maximumNumberOfPages;
        }

        @Override
        public CreateStoryParams setMaximumNumberOfPages(int maximumNumberOfPages) {
            this.maximumNumberOfPages = maximumNumberOfPages;
            return this;
        }

        public CreateStory.CallBack getCallback() {
            return callback;
        }

        @Override
        public CreateStoryParams setCallback(CreateStory.CallBack callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class PreviewIxritraParams implements PreviewIxritra.Params {

        /**
         * Keeps nothing and returns null rather than this, so a call chained on its result throws
         * NullPointerException; RenderIxritraParams below behaves the same way.
         */
        @Override
        public PreviewIxritra.Params setStory(Story story) {
            return null;
        }
    }

    public static class RenderIxritraParams implements RenderIxritra.Params {

        @Override
        public RenderIxritra.Params setStory(Story story) {
            return null;
        }
    }

    /**
     * Holds a story as data: page spreads as MediaGroups, cover photo paths, title and subtitle,
     * and status and selection type as free strings. Its setters return StoryImpl for chaining.
     */
    public static class StoryImpl implements Story {
        private List<MediaGroup> pageSpreadList;
        private List<String> coverPhotoList;
        private String title;
        private String subTitle;
        private String status;
        private String selectionType;

        @Override
        public List<String> getCoverPhotoList() {
            return coverPhotoList;
        }

        public StoryImpl setCoverPhotoList(List<String> coverPhotoList) {
            this.coverPhotoList = coverPhotoList;
            return this;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public StoryImpl setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        public String getSubTitle() {
            return subTitle;
        }

        public StoryImpl setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        @Override
        public List<MediaGroup> getPageSpreadList() {
            return pageSpreadList;
        }

        public StoryImpl setPageSpreadList(List<MediaGroup> pageSpreadList) {
            this.pageSpreadList = pageSpreadList;
            return this;
        }

        public String getStatus() {
            return status;
        }

        public StoryImpl setStatus(String status) {
            this.status = status;
            return this;
        }

        public String getSelectionType() {
            return selectionType;
        }

        public StoryImpl setSelectionType(String selectionType) {
            this.selectionType = selectionType;
            return this;
        }

    }

    /**
     * One page spread's media, held as a list of paths kept by reference.
     */
    public static class MediaGroupImpl implements MediaGroup {
        private List<String> mediaPathList;

        @Override
        public List<String> getMediaPathList() {
            return mediaPathList;
        }

        public MediaGroupImpl setMediaPathList(List<String> mediaPathList) {
            this.mediaPathList = mediaPathList;
            return this;
        }
    }

    public static class PageImpl implements Page {
        /**
         * The field name is used as it stands; it defaults to 0 and has no range check.
         */
        private int PageNumber;
        private Bitmap bitmap;

        @Override
        public Bitmap getBitmap() {
            return bitmap;
        }

        public PageImpl setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        @Override
        public int getPageNumber() {
            return PageNumber;
        }

        public PageImpl setPageNumber(int pageNumber) {
            PageNumber = pageNumber;
            return this;
        }
    }

    /**
     * Pairs a left and a right Page with a bitmap of its own. Nothing here builds that bitmap from
     * the two pages or keeps them in step, so a caller must set all three to match.
     */
    public static class PageGroupImpl implements PageGroup {
        private Page leftPage;
        private Page rightPage;

        private Bitmap bitmap;

        @Override
        public Page getLeftPage() {
            return leftPage;
        }

        public PageGroupImpl setLeftPage(Page leftPage) {
            this.leftPage = leftPage;
            return this;
        }

        @Override
        public Page getRightPage() {
            return rightPage;
        }

        public PageGroupImpl setRightPage(Page rightPage) {
            this.rightPage = rightPage;
            return this;
        }

        @Override
        public Bitmap getBitmap() {
            return bitmap;
        }

        public PageGroupImpl setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }
    }


}
