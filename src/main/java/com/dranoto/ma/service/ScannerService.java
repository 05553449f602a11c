/*
 * Runs file scans in a bound service and lets a caller block until one finishes. The static post
 * binds to the service, sends the file path in a Message, and parks the calling thread on a shared
 * one-element int array. Connection callbacks and reply handlers overwrite that array with state
 * codes: 0 pending, 1 connected, 2 disconnected, 3 binding died, 11 request received, 100 scan
 * completed. On the service side, onBind starts a HandlerThread whose handler replies 11, runs
 * AccurateLabelScanner on that thread, then replies 100. The caller unbinds once the state leaves
 * 1 and 11.
 */
package com.dranoto.ma.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.v2.ixritra.Log;

public class ScannerService extends Service {
    private static final String TAG = ScannerService.class.getName();

    private Messenger messenger;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: " + this);

        // Each bind starts its own background thread, so scans stay off the main thread and
        // requests sent to one binder are handled one at a time in arrival order.
        HandlerThread handlerThread = new HandlerThread(ScannerService.class.getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String filePath = msg.getData().getString(FILE_PATH);
                Log.d(TAG, "handleMessage: " + filePath);
                // 回复客户端：已收到请求
                try {
                    Message receivedReply = Message.obtain();
                    receivedReply.what = 11;
                    msg.replyTo.send(receivedReply);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Any Throwable from the scan is swallowed, so the 100 reply below is still sent
                // and the waiting caller is released even when scanning fails.
                try {
                    // 在当前线程中运行扫描任务
                    AccurateLabelScanner scanner = new AccurateLabelScanner(getApplicationContext(), filePath);
                    // 耗时操作
                    scanner.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "handleMessage: 000 ");
                // 回复客户端：任务已完成
                try {
                    Message completedReply = Message.obtain();
                    completedReply.what = 100;
                    msg.replyTo.send(completedReply);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        messenger = new Messenger(handler);

        // Return the interface
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // handler is still null if the service was never bound; quit stops the worker thread and
        // drops any requests still queued.
        if (handler != null) {
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind: ");
        super.onRebind(intent);
    }

    public static final String FILE_PATH = "file.path";

    /**
     * Blocks the caller until the scan of filePath is reported done or the binding fails; the
     * class-level lock makes concurrent calls run one after another. Call it off the main thread,
     * because the connection callbacks and the reply handler created in onServiceConnected run on
     * the main looper, and this method waits for them.
     */
    public synchronized static void post(Context context, final String filePath) {
        // 同步post：同一时间只处理一个任务，等待服务绑定并处理完成
        final int[] lock = {0};
        ServiceConnection connection;
        try {
            context = context.getApplicationContext();
            Intent intent = new Intent(context, ScannerService.class);
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    android.util.Log.i(TAG, "post: onServiceConnected: ");
                    // Publishing 1 before sending wakes the first wait; a later 11 or 100 from the
                    // reply handler overwrites it.
                    synchronized (lock) {
                        lock[0] = 1;
                        lock.notifyAll();
                    }
                    Messenger messenger = new Messenger(service);
                    try {
                        Message msg = Message.obtain();
                        msg.getData().putString(FILE_PATH, filePath);
                        // A Handler built without a looper binds to the callback's thread, so the
                        // service's 11 and 100 replies land here and are copied into lock[0].
                        msg.replyTo = new Messenger(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                android.util.Log.i(TAG, "post: handleMessage: 001 ");
                                synchronized (lock) {
                                    lock[0] = msg.what;
                                    lock.notifyAll();
                                }
                                super.handleMessage(msg);
                            }
                        });
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    android.util.Log.i(TAG, "post: onServiceDisconnected: ");
                    synchronized (lock) {
                        lock[0] = 2;
                        lock.notifyAll();
                    }
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    android.util.Log.i(TAG, "post: onBindingDied: ");
                    synchronized (lock) {
                        lock[0] = 3;
                        lock.notifyAll();
                    }
                }
            };
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        try {
            synchronized (lock) {
                // A 500 ms timeout only rechecks the state; the wait ends when a callback changes
                // the state or the thread is interrupted.
                while (lock[0] == 0) {
                    lock.wait(500);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Example: if the binding died before connecting, lock[0] is 3, so the method unbinds and
        // returns without waiting. 11 and 100 count as success because the replies may already
        // have arrived.
        if (lock[0] != 1 && lock[0] != 11 && lock[0] != 100) {
            // 未能绑定上Service
            android.util.Log.i(TAG, "post: lock[0] != 1 scan error!");
            context.unbindService(connection);
            return;
        }
        // messenger is null when the calling thread has no Looper, and the send below is then
        // skipped.
        Messenger messenger = Looper.myLooper() == null ? null : new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                synchronized (lock) {
                    lock[0] = msg.what;
                    lock.notifyAll();
                }
                super.handleMessage(msg);
            }
        });
        try {
            Message msg = Message.obtain();
            msg.getData().putString(FILE_PATH, filePath);
            msg.replyTo = messenger;
            if (messenger != null) {
                messenger.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            context.unbindService(connection);
            return;
        }
        try {
            synchronized (lock) {
                // Blocks while the state is 1 or 11, that is, until the completion reply or a
                // connection callback overwrites it.
                while (lock[0] == 1 || lock[0] == 11) {
                    lock.wait(500);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        context.unbindService(connection);
    }

}
