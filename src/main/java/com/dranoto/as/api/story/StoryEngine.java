/*
 * Declares the story engine's public API. It defines string constants for statuses, selection and
 * creation types, modes, output formats and book sizes, and read-only interfaces for stories, page
 * spreads and pages. Each operation gets one nested group holding its Params, Result, CallBack,
 * Error and Progress. Each engine method takes one operation's Params and returns that operation's
 * Result, while cancelCreateStory and close take no arguments. Every Params type is made through
 * its own BUILDER, which returns a new instance of a class nested in InternalStoryEngine.
 */
package com.dranoto.as.api.story;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.as.api.common.Builder;
import com.dranoto.as.api.common.Engine;
import com.dranoto.internal.as.api.story.InternalStoryEngine;

import java.util.List;

public interface StoryEngine {

    String STATUS_NEW = "New";
    String STATUS_COMPLETED = "Completed";
    String STATUS_IN_PROGRESS = "InProgress";
    String STATUS_REJECTED = "Rejected";

    /**
     * SELECTION_TYPE_AUTO and CREATION_TYPE_AUTO are both "Auto", so a stored "Auto" cannot by
     * itself tell which of the two sets it came from.
     */
    String SELECTION_TYPE_AUTO = "Auto";
    String SELECTION_TYPE_MANUAL = "Manual";

    /**
     * Modes reach the engine as a list through CreateStory.Params.setModeList, so several modes
     * can be given at once.
     */
    String MODE_VALUE = "Value";
    String MODE_QUALITY = "Quality";
    String MODE_REVENUE = "Revenue";

    String OUTPUT_FORMAT_JPEG = "JPEG";
    String OUTPUT_FORMAT_PDF = "PDF";

    String CREATION_TYPE_AUTO = "Auto";
    String CREATION_TYPE_FAST = "Fast";

    /**
     * Book sizes are likewise passed as a list, through CreateStory.Params.setBookSizeList.
     */
    String BOOK_SIZE_MEDIUM = "Medium";
    String BOOK_SIZE_SMALL = "Small";
    String BOOK_SIZE_LARGE = "Large";



    /**
     * Generic lifecycle callback. Each operation below extends it inside its own interface, where
     * the simple names Result, Error and Progress resolve to that operation's nested types, not to
     * any outer type.
     */
    interface CallBack<Result, Error, Progress>{
        void onStart();
        void onComplete(Result callbackResult);
        void onProgressUpdate(Progress progressInfo);
        void onPause();
        void onError(Error errorInfo);
        void onResume();
    }

    /**
     * Story.getPageSpreadList returns its spreads as a list of these groups, each a list of media
     * paths.
     */
    interface MediaGroup {
        List<String> getMediaPathList();
    }

    interface Page {
        Bitmap getBitmap();
        int getPageNumber();
    }

    /**
     * A two-page spread: one bitmap for the whole spread, plus the left and right Page, each with
     * its own bitmap and page number.
     */
    interface PageGroup {
        Bitmap getBitmap();

        Page getLeftPage();
        Page getRightPage();

    }

    /**
     * Data classes
     */
    interface Story {
        List<String> getCoverPhotoList();

        List<MediaGroup> getPageSpreadList();
        String getTitle();
        String getSubTitle();
    }

    interface Initialize{
        /**
         * Declares no setters, only its BUILDER, which returns a new
         * InternalStoryEngine.InitializeParams.
         */
        interface Params{
            Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Params create() {
                    return new InternalStoryEngine.InitializeParams();
                }
            };
        }
        interface Result{

        }

        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {

        }

        interface Error {

        }

        interface Progress{

        }
    }

    interface PrepareStoryList {
        interface Params {
            public Builder<PrepareStoryList.Params> BUILDER = new Builder<PrepareStoryList.Params>() {
                @Override
                public PrepareStoryList.Params create() {
                    return new InternalStoryEngine.PrepareStoryListParams();
                }
            };
            /**
             * These setters return the concrete InternalStoryEngine.PrepareStoryListParams, so a
             * chain started from the interface continues on that class type.
             */
            InternalStoryEngine.PrepareStoryListParams setContext(Context context);
            InternalStoryEngine.PrepareStoryListParams setFolderList(List<String> folderPathList);
            InternalStoryEngine.PrepareStoryListParams setCallBack(PrepareStoryList.CallBack callBack);
        }

        interface Result {
        }

        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {
        }

        interface Error {
        }

        interface Progress {

        }
    }

    interface RetrieveStoryList {
        interface Params {
            public Builder<RetrieveStoryList.Params> BUILDER = new Builder<RetrieveStoryList.Params>() {
                @Override
                public RetrieveStoryList.Params create() {
                    return new InternalStoryEngine.RetrieveStoryListParams();
                }
            };
            InternalStoryEngine.RetrieveStoryListParams setContext(Context context);
            InternalStoryEngine.RetrieveStoryListParams setCallBack(RetrieveStoryList.CallBack callBack);
        }

        interface Result {
            /**
             * Stories come back as Engine.Start values, the same type that
             * RetrieveStory.Result.getStory returns for a single story.
             */
            List<Engine.Start> getStoryList();
        }

        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {
            /**
             * Adds onStoryListUpdated beside the generic callbacks; RetrieveStory.CallBack has the
             * matching onStoryUpdated.
             */
            void onStoryListUpdated();
        }

        interface Error {
        }

        interface Progress {
        }
    }

    interface RetrieveStory {
        interface Params {

            public Builder<RetrieveStory.Params> BUILDER = new Builder<RetrieveStory.Params>() {
                @Override
                public RetrieveStory.Params create() {
                    return new InternalStoryEngine.RetrieveStoryParams();
                }
            };
            InternalStoryEngine.RetrieveStoryParams setStoryId(String storyId);
            InternalStoryEngine.RetrieveStoryParams setContext(Context context);
            InternalStoryEngine.RetrieveStoryParams setCallback(RetrieveStory.CallBack callBack);
        }

        interface Result {
            Engine.Start getStory();
        }

        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {
            void onStoryUpdated();
        }

        interface Error {
        }

        interface Progress {
        }
    }
    /**
     * Preview and render both take a Story through setStory and return a Result that again exposes
     * a Story.
     */
    interface PreviewIxritra {
        interface Error {
        }
        interface Result {
            Story getStory();
        }
        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {
        }

        interface Progress{

        }

        interface Params{
            Params setStory(Story story);
            public Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Params create() {
                    return new InternalStoryEngine.PreviewIxritraParams();
                }
            };
        }
    }
    interface RenderIxritra {
        interface Error {
        }
        interface Result {
            Story getStory();
        }
        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {
        }
        interface Progress{

        }
        interface Params{
            Params setStory(Story story);
            public Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Params create() {
                    return new InternalStoryEngine.RenderIxritraParams();
                }
            };
        }
    }
    interface CreateStory{
        interface Params{
            /**
             * Every setter except setStory returns the concrete
             * InternalStoryEngine.CreateStoryParams. All of them are declared on Params, so
             * chaining works whichever of the two types the previous call returned.
             */
            InternalStoryEngine.CreateStoryParams setContext(Context context);
            InternalStoryEngine.CreateStoryParams setCallback(CreateStory.CallBack callBack);
            InternalStoryEngine.CreateStoryParams setModeList(List<String> modeList);
            InternalStoryEngine.CreateStoryParams setType(String type);
            InternalStoryEngine.CreateStoryParams setBookSizeList(List<String> bookSizeList);
            InternalStoryEngine.CreateStoryParams setLayFlat(boolean lay);
            InternalStoryEngine.CreateStoryParams setMinimumNumberOfPages(int numberOfPages);
            InternalStoryEngine.CreateStoryParams setMaximumNumberOfPages(int numberOfPages);
            InternalStoryEngine.CreateStoryParams setMediaPathList(List<String> mediaPathList);
            Params setStory(Story story);
            public Builder<Params> BUILDER = new Builder<Params>() {
                @Override
                public Params create() {
                    return new InternalStoryEngine.CreateStoryParams();
                }
            };
        }

        interface Result{
            Story getStory();
        }

        interface CallBack extends StoryEngine.CallBack<Result, Error, Progress> {

        }

        interface Error{

        }

        interface Progress{

        }
    }

    /**
     * Each call takes that operation's own Params type. cancelCreateStory takes no argument or id,
     * so it cannot single out one request.
     */
    CreateStory.Result createStory(CreateStory.Params param);

    RetrieveStory.Result retrieveStory(RetrieveStory.Params param);

    RetrieveStoryList.Result retrieveStoryList(RetrieveStoryList.Params param);

    PrepareStoryList.Result prepareStoryList(PrepareStoryList.Params param);

    Initialize.Result initialize(Initialize.Params param);

    RenderIxritra.Result renderIxritra(StoryEngine.RenderIxritra.Params param);

    PreviewIxritra.Result previewIxritra(StoryEngine.PreviewIxritra.Params param);

    void cancelCreateStory();

    void close();

    /**
     * Each create() returns a new InternalStoryEngine.
     */
    Builder<StoryEngine> BUILDER = new Builder<StoryEngine>() {
        @Override
        public StoryEngine create() {
            return new InternalStoryEngine();
        }
    };

}
