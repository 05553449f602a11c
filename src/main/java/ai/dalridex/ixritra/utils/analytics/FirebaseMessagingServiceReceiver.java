/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications whose tap opens a
 * screen chosen by the message's data payload. onMessageReceived first reads the optional title
 * and body, then reports the message's action for tracking, then switches on that action. Each
 * handleX method asks a matching builder for an Intent and passes it to sendNotification, which
 * wraps it in a PendingIntent and posts it on a single channel. Project messages take the longest
 * path: openProject loads the stored project, may copy a paid one into a new saved project, and
 * picks the editing screen from the product type.
 */
package ai.dalridex.ixritra.utils.analytics;

import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.notifications.NotificationHandlingActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.ArrangeActivity;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.screen.QuikPrintsActivity;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.task.DeviceUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class FirebaseMessagingServiceReceiver extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingServiceReceiver.class.getSimpleName();


    /**
     * The new registration token is only logged; nothing in this class stores it or sends it to a
     * server.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        Log.v(TAG, "onNewToken: newToken: " + newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The whole RemoteMessage is serialized through DeviceUtils for the verbose log.
        Log.v(TAG, "Message: " + DeviceUtils.getObjectInJson(remoteMessage));
        // Title and body start as empty strings, so a data-only message still reaches the handlers
        // and builds a notification with empty text rather than null.
        String body = "";
        String title = "";



        // Reading the notification part has its own try, so a failure here does not stop the data
        // payload from being handled below.
        try {
            // Firebase returns null here for data-only messages, which leaves title and body
            // empty.
            if (remoteMessage.getNotification() == null) {
                Log.v(TAG, "Message Notification Body: null");
            } else {
                body = remoteMessage.getNotification().getBody();
                title = remoteMessage.getNotification().getTitle();
                Log.v(TAG, "Message Notification Body: " + body);

            }
        } catch(Exception ex) {
            Log.v("CheckException", "1: "+ex.getMessage());
            ex.printStackTrace();
        }




        // Check if message contains a data payload.
        try {
            // A message with an empty data map is only logged, and no notification is shown.
            if (remoteMessage.getData().size() > 0) {
                Log.v(TAG, "Message data payload: " + remoteMessage.getData());

                String action = remoteMessage.getData().get("action");
                // The email stays empty when no user is signed in, and tracking still runs with
                // that empty value.
                User user = OpenCartManager.getCurrentUser(this);
                String email = "";
                if(user != null) {

                    email = user.getEmail();

                }

                String deviceId = getStoryApplication().getFirebaseDeviceId();


                // Tracking happens before the action is matched, so a data message is reported
                // even when its action matches no case below and no notification follows.
                IMPUtils.trackNotificatin(deviceId, action, email, "none");



                // Switching on a String needs a non-null value; a payload without an "action" key
                // throws here and lands in the catch below, so nothing is shown.
                switch (action) {

                    case "upload": {
                        // The "reference" key is read per case and means something different for
                        // each action: an order id here, a product id for story, a project id for
                        // project.
                        String orderId = remoteMessage.getData().get("reference");
                        handleUpload(title, body, orderId);
                        break;

                    }
                    case "history": {
                        String orderId = remoteMessage.getData().get("reference");
                        handleHistory(title, body, orderId);
                        break;
                    }
                    case "feedback": {
                        handleFeedback(title, body);
                        break;
                    }
                    case "cart": {
                        String orderId = remoteMessage.getData().get("reference");
                        Log.v("CheckOrderId", getStoryApplication().getOrderId()+":"+orderId);
                        // The cart notification is shown only for the order the app currently
                        // holds: getOrderId 42 becomes "42" and matches a reference of "42", while
                        // any other reference, or a missing one, posts nothing.
                        if(String.valueOf(getStoryApplication().getOrderId()).equals(orderId)) {
                            handleCart(title, body);
                        }
                        break;
                    }
                    case "story": {
                        // This value passes through handleStory and goToBookEdit unchanged and
                        // ends up as the "reference" extra.
                        String prodId = remoteMessage.getData().get("reference");
                        handleStory(title, body, prodId);
                        break;
                    }
                    case "home": {
                        handleHome(title, body);
                        break;
                    }
                    case "project": {
                        String projectId = remoteMessage.getData().get("reference");
                        handleProject(title, body, projectId);
                        break;
                    }

                }



            }
        } catch (Exception e) {
            Log.v("CheckException", "1: "+e.getMessage());
            e.printStackTrace();
        }



    }

    /**
     * Each handle method builds the tap Intent first and then posts it; none of them checks
     * whether that Intent is null.
     */
    private void handleFeedback(String title, String body) {

        Intent intent = goToFeedBack();
        sendNotification(intent, title, body);
    }

    private void handleUpload(String title, String body, String reference) {
        Intent intent = goToUpload(reference);
        sendNotification(intent, title, body);
    }


    private void handleHistory(String title, String body, String reference) {
        Intent intent = openHistory(reference);
        sendNotification(intent, title, body);
    }

    /**
     * The order id is passed as a raw String extra under "orderId", and a missing reference gives
     * a null extra.
     */
    private Intent openHistory(String orderId) {
        Intent intent = new Intent(this, OrderHistoryActivity.class);
        intent.putExtra("orderId", orderId);

        return intent;
    }


    private void handleProject(String title, String body, String projectId) {

        Intent intent = openProject(projectId);
        sendNotification(intent, title, body);

    }

    private void handleCart(String title, String body) {

        Intent intent = goToCheckoutActivity();
        sendNotification(intent, title, body);

    }

    private void handleStory(String title, String body, String orderId) {

        Intent intent = goToBookEdit(orderId);
        sendNotification(intent, title, body);

    }

    private void handleHome(String title, String body) {

        // CLEAR_TOP with SINGLE_TOP reuses an existing LaunchPhotocardActivity in the task: the
        // activities above it are closed, and the intent goes to onNewIntent instead of creating a
        // second instance.
        Intent intent = new Intent(this, LaunchPhotocardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sendNotification(intent, title, body);
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param intent intent opened when the notification is tapped.
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification( Intent intent, String messageTitle, String messageBody) {
        try {
            // Request code 0 is shared by every notification. PendingIntents are matched by
            // component and action, not extras, so UPDATE_CURRENT replaces the extras of a
            // still-pending earlier one. IMMUTABLE is required when targeting Android 12
            // and later. ONE_SHOT makes it usable for one tap only.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // The builder and the channel created below must use the same id; on Oreo and later a
            // notification posted to a channel that does not exist is not shown.
            String channelId = "Channel 01";
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.statusbar_icon)
                            .setContentTitle(messageTitle)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setVibrate(new long[]{100, 100, 100, 100, 100})
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Creating a channel whose id already exists does not reset the user's settings,
                // so running this on every message is harmless.
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed id 0 means each new notification replaces the one before it instead of
            // stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } catch(Exception ex) {
            Log.v("CheckException", "1: "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the id is not a number, the project is missing, the ixritra's collection
     * is missing, or any lookup throws.
     */
    private Intent openProject(String projectIdString) {
        Log.i(TAG, "openProject: projectId = "+projectIdString );
        Intent intent = null;
        try {
            // parseInt throws on a null or non-numeric reference; the catch below then leaves the
            // intent null.
            int projectId = Integer.parseInt(projectIdString);
            PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(FirebaseMessagingServiceReceiver.this, projectId);

            if(printProject != null) {
                Log.i(TAG, "openProject: project state = "+printProject.getState() );
                Log.i(TAG, "openProject: printType = "+printProject.getProduct().getPrintType() );

                // Non-ixritra products open an arrange or edit screen keyed by project id, while
                // ixritra products go through the collection database and BookEditActivity.
                if (!ProductUtils.isIxriTra(printProject.getProduct())) {
                    PrintProject folderProject = printProject;
                    if (printProject.getState() == PrintProject.State.PAID) {

                        // A paid project is copied into a new saved project before editing
                        folderProject = printProject.clone();
                        folderProject.setTitle(printProject.getTitle());
                        folderProject.setProductId(printProject.getProduct().getId());
                        folderProject.setState(PrintProject.State.SAVED);
                        // The copy is saved before its id is logged and put in the intent, so the
                        // screen receives the id of the copy.
                        PrintProjectDatabaseHelper.saveProject(folderProject, FirebaseMessagingServiceReceiver.this);

                        Log.i(TAG, "openProject: new project id = "+folderProject.getId() );
                        // From here on, printProject refers to the copy, so the product and id
                        // below come from it.
                        printProject = folderProject;
                    }
                    // The application-wide selected product is set before any of the screens below
                    // is chosen.
                    getStoryApplication().setSelectedProduct(printProject.getProduct());
                    // The checks run in order, so a product that passes this test opens
                    // ArrangeActivity even if it would also pass the QuikPrints or calendar test.
                    if (ProductUtils.isMPSS(printProject.getProduct()) || (ProductUtils.isTemplates(printProject.getProduct()) && ProductUtils.isSPSS(printProject.getProduct()))) {
                        intent = new Intent(FirebaseMessagingServiceReceiver.this, ArrangeActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        // Every non-ixritra screen receives the same project_id and request_code
                        // 1000 extras.
                        intent.putExtra("request_code", 1000);
                    } else if(ProductUtils.isQuikPrints(printProject
                            .getProduct())) {
                        intent = new Intent(FirebaseMessagingServiceReceiver.this, QuikPrintsActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                    } else if(ProductUtils.isCalendar(printProject
                            .getProduct())) {
                        intent = new Intent(FirebaseMessagingServiceReceiver.this, ArrangeCalActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                    } else {

                        intent = new Intent(FirebaseMessagingServiceReceiver.this, EditPhotosActivityV2.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                    }

                } else {

                    // The project's ixritra id finds its record, and that record's source
                    // collection id then finds the collection.
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(FirebaseMessagingServiceReceiver.this, printProject.getIxritraId());
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(FirebaseMessagingServiceReceiver.this, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {

                        // The engine must hold the ixritra before BookEditActivity starts, since
                        // the intent carries no ixritra id.
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                        // Only a completed collection gets the hide_book_category extra and sets
                        // the selected product. Its saved project is reopened only when it is
                        // unpaid.
                        if(collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {

                            getStoryApplication().setSelectedProduct(printProject.getProduct());

                            intent = new Intent(FirebaseMessagingServiceReceiver.this, BookEditActivity.class);
                            intent.putExtra("hide_book_category", true);
                            if (printProject.getState() != PrintProject.State.PAID) {
                                intent.putExtra("open_saved_project", true);
                            }
                        } else {
                            // For a collection that is not completed, BookEditActivity opens with
                            // no extras and the selected product is left unchanged.
                            intent = new Intent(FirebaseMessagingServiceReceiver.this, BookEditActivity.class);
                        }
                    }
                }


            } else {
                // The user sees this toast and gets no intent, which leaves the method's result
                // null.
                ToastUtils.showToast(FirebaseMessagingServiceReceiver.this, "The project no longer exist");

            }
        }catch(Exception ex) {
            Log.v("CheckException", "1: "+ex.getMessage());
            ex.printStackTrace();

        }

        return intent;


    }

    private Intent goToCheckoutActivity() {
        Intent intent = new Intent(this, CheckoutActivity.class);
        // The explicit action sets this Intent apart from the extras-only intents, because
        // PendingIntent matching compares actions but ignores extras.
        intent.setAction("ACTION_SHOW_CART");
        return intent;
    }

    /**
     * The NotificationHandlingActivity intents differ only in the notification_action extra, which
     * that activity reads to decide where to go.
     */
    private Intent goToBookEdit(String orderId) {
        Intent intent = new Intent(this, NotificationHandlingActivity.class);
        intent.putExtra("notification_action", NotificationHandlingActivity.REQUEST_CODE_STORY);
        intent.putExtra("reference", orderId);
        return intent;
    }

    private Intent goToFeedBack() {
        Intent intent = new Intent(this, NotificationHandlingActivity.class);
        intent.putExtra("notification_action", NotificationHandlingActivity.REQUEST_CODE_FEEDBACK);
        return intent;
    }

    private Intent goToUpload(String orderId) {
        Intent intent = new Intent(this, NotificationHandlingActivity.class);
        intent.putExtra("notification_action", NotificationHandlingActivity.REQUEST_CODE_UPLOAD);
        intent.putExtra("reference", orderId);
        return intent;
    }

    private StoryApplication getStoryApplication() {
        // The cast works only while the manifest's application class is StoryApplication or a
        // subclass of it; otherwise it throws ClassCastException.
        return (StoryApplication) getApplication();
    }
}
