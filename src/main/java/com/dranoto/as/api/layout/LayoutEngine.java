/*
 * Declares a layout engine whose parameters hold an Android context, a layout width and height as
 * ints, an output directory, a curation result and a list of media groups given as lists of paths.
 * Its Result and CallBack add nothing to the generic Engine.Start types. Both BUILDER constants
 * return new internal objects on each create().
 */
package com.dranoto.as.api.layout;

import android.content.Context;

import com.dranoto.as.api.common.Builder;
import com.dranoto.as.api.common.Engine;
import com.dranoto.as.api.curation.CurationEngine;
import com.dranoto.internal.as.api.layout.InternalLayoutEngine;

import java.util.List;

public interface LayoutEngine extends Engine<LayoutEngine.Layout.Params, LayoutEngine.Layout.Result> {

	interface Layout {
		interface Params extends Engine.Start.Params<CallBack> {
			Context getContext();
			int getLayoutWidth();
			int getLayoutHeight();
			CurationEngine.Curation.Result getCurationResult();
			List<List<String>> getMediaGroupList();
			String getOutputDirectory();
			LayoutEngine.Layout.Params setContext(Context context);
			LayoutEngine.Layout.Params setLayoutWidth(int width);
			LayoutEngine.Layout.Params setLayoutHeight(int height);
			LayoutEngine.Layout.Params setCurationResult(CurationEngine.Curation.Result curationResult);
			/**
			 * Takes the same List<List<String>> shape that CurationEngine.Curation.Result returns
			 * from getShortListedMediaGroups.
			 */
			LayoutEngine.Layout.Params setMediaGroupList(List<List<String>> mediaGroupList);
			LayoutEngine.Layout.Params setOutputDirectory(String out);

			Builder<LayoutEngine.Layout.Params> BUILDER = new Builder<LayoutEngine.Layout.Params>() {

				@Override
				public LayoutEngine.Layout.Params create() {
					return new InternalLayoutEngine.LayoutParams();
				}
			};

		}

		interface Result extends Engine.Start.Result {}

		interface CallBack extends Engine.Start.CallBack<Engine.Start.Progress, Result, Engine.Start.Error> {}
	}
	Builder<LayoutEngine> BUILDER = new Builder<LayoutEngine>() {
		@Override
		public LayoutEngine create() {
			return new InternalLayoutEngine();
		}
	};
}
