/*
 * Shows the current track as an ongoing foreground notification with play, next and previous
 * buttons, and passes button taps back to a registered listener. `updateTrack` stores an
 * `AudioInfo`, starts an asynchronous cover download with Glide and rebuilds the notification;
 * `buildNotification` turns the track's fields into a `RemoteViews` layout. Each button sends a
 * broadcast whose action is the package name plus a fixed suffix, and `controlReceiver` matches
 * that action and calls the listener. The `receiverRegistered` flag is shared state: it is set by
 * `startForegroundWithControls` and cleared by `stopControls`, and until it is set
 * `refreshNotification` posts nothing. The static `instance` is set in `onCreate` and cleared in
 * `onDestroy`.
 */
package com.draretra.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import player.AudioInfo;
import player.R;

public class HTAudioService extends Service {

    /**
     * Suffixes only; the full action is `actionPrefix` followed by the suffix, e.g. "com.example"
     * + ".com.audioplay.action.play" gives "com.example.com.audioplay.action.play".
     */
    public static final String ACTION_PLAY = ".com.audioplay.action.play";
    public static final String ACTION_NEXT = ".com.audioplay.action.next";
    public static final String ACTION_PREVIOUS = ".com.audioplay.action.previous";

    /**
     * Set in `onCreate` and cleared in `onDestroy`; because `onBind` returns null, this static is
     * how other code reaches the running service.
     */
    public static HTAudioService instance;

    /**
     * The receiver's filter and the button intents both build actions from this prefix, so they
     * only match while it holds the same value (the package name) at registration and at build
     * time.
     */
    public String actionPrefix;

    /**
     * Receives the taps forwarded by `controlReceiver`; with no listener set, taps are dropped.
     */
    public interface PlaybackControlListener {
        void onPlay();
        void onNext();
        void onPrevious();
    }

    /**
     * Request codes for the three button broadcasts, one per button.
     */
    private static final int PLAY_REQUEST_CODE = 2098;
    private static final int NEXT_REQUEST_CODE = 2099;
    private static final int PREVIOUS_REQUEST_CODE = 2097;

    /**
     * Shared by `startForeground` and `notify`, so a refresh replaces the foreground notification
     * instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 1920;

    private Context appContext;
    private AudioInfo track;

    /**
     * True between a successful `startForegroundWithControls` and the next `stopControls`; it
     * guards against registering or unregistering the receiver twice.
     */
    private boolean receiverRegistered;

    private PlaybackControlListener controlListener;

    /**
     * Below Android O nothing is created and the id is returned unchanged for the builder;
     * creating an existing channel id again does not add a second channel.
     */
    private String createChannel(final String channelId, final String channelName, final int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            notifyManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
        return channelId;
    }

    /**
     * Resolves the label through its resource id; if the label is not a resource, `labelRes` is 0,
     * `getString` throws, and the method returns null.
     */
    public static synchronized String getAppLabel(Context context) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * The receiver is registered before `startForeground` so the buttons work as soon as the
     * notification appears; if `startForeground` throws, the registration is undone and the flag
     * stays false, so a later call can try again.
     */
    private void startForegroundWithControls() {

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPlayAction());
            filter.addAction(getNextAction());
            filter.addAction(getPreviousAction());
            // On Android 13 and above the receiver only gets broadcasts from this app, which
            // matches the package set on every button intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(controlReceiver, filter);
            }

            try {
                startForeground(NOTIFICATION_ID, buildNotification());
            } catch (RuntimeException e) {
                unregisterReceiver(controlReceiver);
                throw e;
            }
            receiverRegistered = true;
        }
    }

    /**
     * `FLAG_UPDATE_CURRENT` lets each rebuild of the notification update the existing
     * `PendingIntent` for the same request code instead of keeping the old one.
     */
    private int getPendingIntentFlags() {

        // Android 12+ requires an explicit mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    public String getNextAction() {
        return actionPrefix + ACTION_NEXT;
    }

    public String getPlayAction() {

        return actionPrefix + ACTION_PLAY;
    }

    public String getPreviousAction() {

        return actionPrefix + ACTION_PREVIOUS;
    }

    /**
     * Expects "type/name": "mipmap/ic_launcher" splits into type "mipmap" and name "ic_launcher"
     * in this app's package; an unknown name gives 0, and text without '/' throws
     * `ArrayIndexOutOfBoundsException` at `res[1]`.
     */
    public int getResourceId(String pVariableName) {
        String[] res = pVariableName.split("/");

        String type = res[0];
        String name = res[1];
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }

    /**
     * Also resets `actionPrefix`, so the button actions built below use the package name even if
     * the field was changed from outside.
     */
    public Notification buildNotification() {

        actionPrefix = getApplicationContext().getPackageName();
        String channelId = actionPrefix + ".ht_audio_player";
        // The channel is only requested on N and above, and `createChannel` only does real work on
        // O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            channelId = createChannel(channelId, "audioPlayer", NotificationManager.IMPORTANCE_LOW);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                .setOngoing(true)
                .setSmallIcon(getResourceId("mipmap/ic_launcher"))
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // With no track the notification has only the icon and flags, with no custom view and no
        // buttons.
        if (track != null) {
            RemoteViews view = null;
            if (track.alternateLayout) {
                view = new RemoteViews(appContext.getPackageName(), R.layout.notification_player_alternate);
            } else {
                view = new RemoteViews(appContext.getPackageName(), R.layout.notification_player);
            }

            // Set track title.
            if (track.title == null || track.title.isEmpty()) {
                view.setTextViewText(R.id.tv_title, getAppLabel(getApplicationContext()));
            } else {
                view.setTextViewText(R.id.tv_title, track.title);
            }

            // Show artist, unless it is empty in the alternate layout.
            if ((track.artist != null && !track.artist.isEmpty()) || !track.alternateLayout) {
                if (track.artist == null) {
                    view.setTextViewText(R.id.tv_artist, "");
                } else {
                    view.setTextViewText(R.id.tv_artist, track.artist);
                }
            } else {
                view.setViewVisibility(R.id.tv_artist, View.GONE);
            }


            // Display album art if we have it.
            if (track.cover != null) {
                view.setImageViewBitmap(R.id.iv_cover, track.cover);
            }

            // `setPackage` limits delivery of the broadcast to this app.
            Intent playIntent = new Intent(getPlayAction());
            playIntent.setPackage(appContext.getPackageName());
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), PLAY_REQUEST_CODE, playIntent, getPendingIntentFlags());
            view.setOnClickPendingIntent(R.id.btn_play, pendingPlayIntent);

            // Use the correct pause or play button depending on current status.
            if (track.isPlaying) {
                view.setImageViewResource(R.id.iv_play, R.drawable.ic_notification_pause);
            } else {
                view.setImageViewResource(R.id.iv_play, R.drawable.ic_notification_play);
            }

            // Request code 100 is separate from the button codes; with no activity class, tapping
            // the notification body does nothing.
            if (track.activityClass != null) {
                Context context = getApplicationContext();
                // Open the configured activity when the notification is tapped.
                Intent notifyIntent = new Intent();
                ComponentName component = new ComponentName(context, track.activityClass);
                notifyIntent.setComponent(component);

                PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
                        notifyIntent, getPendingIntentFlags());
                builder.setContentIntent(contentIntent);
            }

            // With no next track the button gets no click intent and shows the disabled icon; the
            // previous button below follows the same rule.
            if (track.hasNext) {
                Intent nextIntent = new Intent(getNextAction());
                nextIntent.setPackage(appContext.getPackageName());
                PendingIntent pendingNextIntent = PendingIntent.getBroadcast(getApplicationContext(), NEXT_REQUEST_CODE, nextIntent, getPendingIntentFlags());
                view.setOnClickPendingIntent(R.id.btn_next, pendingNextIntent);
                view.setImageViewResource(R.id.iv_next, R.drawable.ic_notification_next);
            } else {
                view.setImageViewResource(R.id.iv_next, R.drawable.ic_notification_next_disabled);
            }

            if (track.hasPrevious) {
                Intent prevIntent = new Intent(getPreviousAction());
                prevIntent.setPackage(appContext.getPackageName());
                PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(getApplicationContext(), PREVIOUS_REQUEST_CODE, prevIntent, getPendingIntentFlags());
                view.setOnClickPendingIntent(R.id.btn_previous, pendingPrevIntent);
                view.setImageViewResource(R.id.iv_previous, R.drawable.ic_notification_previous);
            } else {
                view.setImageViewResource(R.id.iv_previous, R.drawable.ic_notification_previous_disabled);
            }

            // Android 12 and above use the logo as small icon when available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    int iconId = getResourceId("drawable/logo");
                    if (iconId != 0) {
                        builder.setSmallIcon(iconId);
                    }
                } catch (IllegalArgumentException e) {
                    // Keep the launcher icon if the logo cannot be set.
                }
                builder.setCustomContentView(view);
            } else {
                builder.setContent(view);
            }

        }

        return builder.build();
    }

    /**
     * Start service to show controls.
     * @param context The context needed to start service.
     */
    public void start(Context context) {
        // `startForegroundService` obliges the service to call `startForeground` soon after, which
        // `startForegroundWithControls` does at once.
        ContextCompat.startForegroundService(context, new Intent(context, HTAudioService.class));
        actionPrefix = getApplicationContext().getPackageName();
        startForegroundWithControls();
    }

    /**
     * A null or blank `coverUrl` skips the download. The result arrives later, so the callback
     * uses the bitmap only if `track` still has the same URL; a cover for a track that has since
     * been replaced is dropped. `onLoadCleared` does nothing, so `track.cover` keeps its bitmap.
     */
    public void loadArtwork(Context context) {

        // Load album art.
        if (track != null) {
            if (track.coverUrl != null && !track.coverUrl.trim().isEmpty()) {
                final String url = track.coverUrl;
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Check if track is still valid.
                                if (track != null && url.equals(track.coverUrl)) {
                                    track.cover = resource;
                                    refreshNotification();
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        }
    }

    /**
     * Use the current track to update the notification.
     */
    public void updateTrack(AudioInfo track) {
        // The track is stored first so both the artwork request and the refresh read it. The
        // immediate refresh shows the text right away, and the Glide callback refreshes a second
        // time once the cover arrives.
        this.track = track;
        loadArtwork(getApplicationContext());

        refreshNotification();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        appContext = getApplicationContext();
        // Sets the prefix before any action is built, so the getters never return a
        // "null"-prefixed action.
        actionPrefix = getApplicationContext().getPackageName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and removes the notification, but only if the controls were
        // started.
        stopControls();
        stopSelf();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setControlListener(PlaybackControlListener listener) {
        controlListener = listener;
    }

    /**
     * `stopForeground(true)` also removes the notification; once the flag is cleared, later
     * refreshes post nothing until the controls start again.
     */
    public void stopControls() {
        if (receiverRegistered) {
            unregisterReceiver(controlReceiver);
            receiverRegistered = false;
            stopForeground(true);
        }
    }

    public void refreshNotification() {
        if (receiverRegistered) {
            // Posting with the same id replaces the shown notification in place.
            getNotificationManager().notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Each incoming action is compared against actions built from the current prefix; any other
     * action is ignored.
     */
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getPlayAction().equals(intent.getAction())) {
                if (controlListener != null) {
                    controlListener.onPlay();
                }
            } else if (getNextAction().equals(intent.getAction())) {
                if (controlListener != null) {
                    controlListener.onNext();
                }
            } else if (getPreviousAction().equals(intent.getAction())) {
                if (controlListener != null) {
                    controlListener.onPrevious();
                }
            }
        }
    };
}
