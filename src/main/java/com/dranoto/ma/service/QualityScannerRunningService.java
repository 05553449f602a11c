/*
 * Runs quality scan tasks through the task-running service base, with one nested subclass per
 * service slot. Only QSRS00 is listed in CLASSES, so index-based pushes reach that slot alone.
 * Each subclass's synchronized static push serialises its own callers and uses ":" plus its simple
 * name as the process postfix.
 */
package com.dranoto.ma.service;

import android.content.Context;
import android.content.Intent;

public abstract class QualityScannerRunningService extends AbstractTaskRunningService {

    /**
     * Index table for push(Context, Intent, int): pos 0 is QSRS00, and any other pos throws
     * ArrayIndexOutOfBoundsException, which is printed.
     */
    public static final Class<? extends QualityScannerRunningService>[] CLASSES = new Class[]{
            QSRS00.class
    };

    public QualityScannerRunningService(String name) {
        super(name);
    }

    public static void push(Context context, Intent intent, int pos) {
        try {
            // Calls the chosen subclass's own static push by reflection, so that subclass's class
            // lock is held for the call.
            CLASSES[pos].getMethod("push", new Class[]{
                    Context.class, Intent.class
            }).invoke(null, context, intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static class QSRS00 extends QualityScannerRunningService {
        public QSRS00() {
            // The worker-thread name given to IntentService is the canonical class name.
            super(QSRS00.class.getCanonicalName());
        }

        public static synchronized void push(Context context, Intent intent) {
            push(context, QSRS00.class, intent);
        }
    }

    public static class QSRS01 extends QualityScannerRunningService {
        public QSRS01() {
            super(QSRS01.class.getCanonicalName());
        }

        public static synchronized void push(Context context, Intent intent) {
            push(context, QSRS01.class, intent);
        }
    }

    public static class QSRS02 extends QualityScannerRunningService {
        public QSRS02() {
            super(QSRS02.class.getCanonicalName());
        }

        public static synchronized void push(Context context, Intent intent) {
            push(context, QSRS02.class, intent);
        }
    }

    public static class QSRS03 extends QualityScannerRunningService {
        public QSRS03() {
            super(QSRS03.class.getCanonicalName());
        }

        public static synchronized void push(Context context, Intent intent) {
            push(context, QSRS03.class, intent);
        }
    }
}
