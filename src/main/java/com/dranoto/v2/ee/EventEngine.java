/*
 * Two kinds of entry point live here: some only fire an Intent at one of three background services
 * and return at once, while others build a Collection on the caller's thread, persist it through
 * Collections.insertOrUpdate and start it on the IxriTraEngine singleton. Every synchronous
 * builder keeps the same order of create, set type, store, start, and returns the started
 * collection.
 */
package com.dranoto.v2.ee;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CurationMode;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Type;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV4;
import com.dranoto.v2.ee.service.FaceEventsService;
import com.dranoto.v2.ixritra.IxriTraEngine;
import com.dranoto.v3.collection.CollectionEngine;

import java.util.Arrays;

/**
 * Static entry points that either start a background service or build a collection, store it and
 * hand it to IxriTraEngine.
 */
public class EventEngine {
    private static final String TAG = EventEngine.class.getSimpleName();

    /**
     * Delegates to the V3 events-only starter, forwarding saveExParams and jobType unchanged.
     */
    public static void startAlbumEngineEventsOnly(Context context, EngineUtils.SaveExParams saveExParams,
        final String jobType) {


        checkScannerStatusAndNotifyEventsOnly(context, saveExParams, jobType);
    }

    public static void startAlbumFaceEventsOnly(Context context) {
        checkScannerStatusAndNotifyFaceEvents(context);
    }

    /**
     * Both values travel as Intent extras under "save.ex.params" and "job.type", so SaveExParams
     * must be Serializable or Parcelable; startService returns immediately and the work runs in
     * EventEngineServiceEventsOnlyV3.
     */
    public static void checkScannerStatusAndNotifyEventsOnly(Context context, EngineUtils.SaveExParams saveExParams,
                                                             final String jobType) {
        Intent intent =  new Intent(context, EventEngineServiceEventsOnlyV3.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", jobType);
        context.startService(intent);
    }

    /**
     * Same extras and keys as the V3 starter, but the Intent targets
     * EventEngineServiceEventsOnlyV4; no method in this class calls it.
     */
    public static void checkScannerStatusAndNotifyEventsOnlyV4(Context context, EngineUtils.SaveExParams saveExParams,
                                                             final String jobType) {

        Intent intent = new Intent(context, EventEngineServiceEventsOnlyV4.class);
        intent.putExtra("save.ex.params", saveExParams);
        intent.putExtra("job.type", jobType);
        context.startService(intent);
    }

    /**
     * Starts FaceEventsService with a bare Intent carrying no extras.
     */
    public static void checkScannerStatusAndNotifyFaceEvents(Context context) {
        context.startService(
                new Intent(context, FaceEventsService.class));
    }

    public static Collection startFastManualAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, Collection col, String[] paths) {
        // The type is set before insertOrUpdate so the stored row carries FAST_MANUAL. The
        // collection is stored before IxriTraEngine starts, and the caller gets back the same
        // object that was started.
        Collection collection = EventEngineServiceEventsOnlyV3.createCollection(context, Arrays.asList(paths), -1, -1, Type.FAST_MANUAL.name(), "My Book", col, 0);
        collection.setType(Type.FAST_MANUAL);
        Collections.insertOrUpdate(context, collection);
        IxriTraEngine.getInstance().start(context, collection, null, null);
        return collection;
    }

    /**
     * Builds the collection with CollectionEngine.createCollection rather than the V3 service's
     * helper, so no "My Book" title or trailing 0 is passed; afterwards it follows the same type,
     * store, start order.
     */
    public static Collection startFastManualAlbumEngineWithCurationMode(Context context, CurationMode curatinMode, EngineUtils.SaveExParams saveExParams, Collection col, String[] paths) {
        Log.i(TAG, "startFastManualAlbumEngineWithCurationMode: +");
        Collection collection = CollectionEngine.createCollection(context, Arrays.asList(paths), -1, -1, Type.FAST_MANUAL.name(), col);
        collection.setType(Type.FAST_MANUAL);
        Collections.insertOrUpdate(context, collection);
        IxriTraEngine.getInstance().start(context, collection, null, null);
        return collection;
    }

    public static Collection startManualSelectAllAlbumEngine(Context context, EngineUtils.SaveExParams saveExParams, Collection col, String[] paths) {
        // Same flow as the fast manual starter, with MANUAL_SELECT_ALL used both as the type
        // string given to createCollection and as the type set before storing.
        Collection collection = EventEngineServiceEventsOnlyV3.createCollection(context, Arrays.asList(paths), -1, -1, Type.MANUAL_SELECT_ALL.name(), "My Book", col, 0);
        collection.setType(Type.MANUAL_SELECT_ALL);
        Collections.insertOrUpdate(context, collection);
        IxriTraEngine.getInstance().start(context, collection, null, null);
        return collection;
    }
}
