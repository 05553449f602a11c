/*
 * Declares the public contract of a curation engine. Its parameters carry file and folder lists,
 * an Android context and output of the event engine, either a whole Find result or a single
 * MediaEvent. Its result yields the shortlisted media groups as lists of paths. The params BUILDER
 * and the engine BUILDER each return a new internal instance on every create() call.
 */
package com.dranoto.as.api.curation;

import android.content.Context;

import com.dranoto.as.api.common.Builder;
import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.event.EventEngine;
import com.dranoto.internal.as.api.curation.InternalCurationEngine;

import java.util.List;

public interface CurationEngine extends Engine<CurationEngine.Curation.Params, CurationEngine.Curation.Result> {

	interface Curation {
		interface Params extends Engine.Start.Params<CallBack> {
			CurationEngine.Curation.Params setFileList(List<String> fileList);
			CurationEngine.Curation.Params setFolderList(List<String> folderList);
			CurationEngine.Curation.Params setContext(Context context);
			CurationEngine.Curation.Params setEventEngineResult(EventEngine.Find.Result result);
			CurationEngine.Curation.Params setMediaEvent(EventEngine.MediaEvent mediaEvent);
			Context getContext();
			EventEngine.Find.Result getEventEngineResult();
			EventEngine.MediaEvent getMediaEvent();
			List<String> getFolderList();
			List<String> getFileList();

			Builder<CurationEngine.Curation.Params> BUILDER = new Builder<CurationEngine.Curation.Params>() {

				@Override
				public CurationEngine.Curation.Params create() {
					return new InternalCurationEngine.CurationParams();
				}
			};
		}

		interface Result extends Engine.Start.Result {
			/**
			 * Each inner list is one group of media paths, the same List<List<String>> shape that
			 * LayoutEngine.Layout.Params accepts through setMediaGroupList.
			 */
			List<List<String>> getShortListedMediaGroups();
		}

		interface CallBack extends Engine.Start.CallBack<Engine.Start.Progress, Result, Engine.Start.Error> {
		}
	}
	Builder<CurationEngine> BUILDER = new Builder<CurationEngine>() {
		@Override
		public CurationEngine create() {
			return new InternalCurationEngine();
		}
	};

}
