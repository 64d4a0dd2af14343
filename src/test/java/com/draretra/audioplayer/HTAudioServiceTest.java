/*
 * Robolectric tests drive HTAudioService through start, updateTrack, setControlListener,
 * stopControls and destroy, then check what the notification under id 1920 actually shows. The
 * helpers inflate the notification's RemoteViews into a real view tree and read text, icon
 * resource ids and cover bitmaps from it. Broadcasts are sent scoped to the package, and the main
 * looper is drained so receivers run before assertions. Cover loading is asynchronous, so one
 * helper waits until a result is queued on the main looper. Other tests check order rules: nothing
 * is posted before start, nothing is delivered after stopControls, and a late cover is dropped.
 */
package com.draretra.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import player.AudioInfo;
import player.R;

@RunWith(RobolectricTestRunner.class)
public class HTAudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    /**
     * create() runs the service's creation step only, so every test begins with a created but not
     * yet started service, because JUnit builds a new instance of this class per test.
     */
    private final ServiceController<HTAudioService> controller = Robolectric.buildService(HTAudioService.class).create();
    private final HTAudioService service = controller.get();
    /**
     * Listener calls are appended as space-separated names, so one string comparison checks both
     * which callbacks ran and in what order.
     */
    private final StringBuilder calls = new StringBuilder();

    private final HTAudioService.PlaybackControlListener listener = new HTAudioService.PlaybackControlListener() {
        public void onPlay() { calls.append("play "); }
        public void onNext() { calls.append("next "); }
        public void onPrevious() { calls.append("previous "); }
    };

    private Notification notification() {
        // Returns null when nothing is posted under id 1920, and the state tests rely on that.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1920);
    }

    private View shown() {
        // Applying the RemoteViews inflates the same layout the system would show, so assertions
        // see the real view state rather than the builder's arguments.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // Icons are compared by the drawable resource they were created from, so enabled and
        // disabled variants can be told apart.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap cover(View view) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_cover)).getDrawable()).getBitmap();
    }

    private static AudioInfo track(String title, String artist) {
        AudioInfo info = new AudioInfo();
        info.title = title;
        info.artist = artist;
        return info;
    }

    private void broadcast(String action) {
        // The action constant is appended to the package name, and setPackage limits delivery to
        // this app; idling the main looper runs the receiver before the caller asserts.
        app.sendBroadcast(new Intent(pkg + action).setPackage(pkg));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the controls, shows a track with a PNG cover URL and waits until the loader hands the cover to the main looper. */
    private AudioInfo showTrackWithCoverUrl() throws Exception {
        File file = File.createTempFile("cover", ".png");
        // An 8 by 6 PNG is written here, so a width of 8 later proves the bitmap was decoded from
        // this file.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        service.start(app);
        AudioInfo info = track("Song", "Band");
        info.coverUrl = file.toURI().toString();
        service.updateTrack(info);
        // Polls every 10 ms, up to about five seconds, until the loader queues work on the main
        // looper. It does not run that work, so each caller decides when the cover result lands.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        return info;
    }

    @Test
    public void startShowsForegroundNotificationOnce() {
        service.start(app);
        // A second start must neither post again nor register a second receiver, which the
        // receiver count of 1 checks.
        service.start(app);

        assertEquals(HTAudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1920, shadowOf(service).getLastForegroundNotificationId());
        // The channel id is the package name plus a fixed suffix.
        assertEquals(pkg + ".ht_audio_player", notification().getChannelId());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void updateTrackShowsTrackAndControls() {
        service.start(app);
        AudioInfo info = track("Song", "Band");
        info.isPlaying = true;
        info.hasNext = true;
        // hasPrevious stays false, so previous shows its disabled icon and gets no click listener.
        info.activityClass = Activity.class;
        service.updateTrack(info);

        View view = shown();
        assertEquals("Song", text(view, R.id.tv_title));
        assertEquals("Band", text(view, R.id.tv_artist));
        assertEquals(R.mipmap.ic_launcher, notification().getSmallIcon().getResId());
        assertEquals(R.drawable.ic_notification_pause, icon(view, R.id.iv_play));
        assertEquals(R.drawable.ic_notification_next, icon(view, R.id.iv_next));
        assertTrue(view.findViewById(R.id.btn_next).hasOnClickListeners());
        assertEquals(R.drawable.ic_notification_previous_disabled, icon(view, R.id.iv_previous));
        assertFalse(view.findViewById(R.id.btn_previous).hasOnClickListeners());
        // Tapping the notification opens the class given in activityClass.
        assertEquals(Activity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        info.isPlaying = false;
        info.hasNext = false;
        info.hasPrevious = true;
        // The same AudioInfo is sent again with new flags, and the notification is rebuilt from
        // its current fields.
        service.updateTrack(info);

        view = shown();
        assertEquals(R.drawable.ic_notification_play, icon(view, R.id.iv_play));
        assertEquals(R.drawable.ic_notification_next_disabled, icon(view, R.id.iv_next));
        assertFalse(view.findViewById(R.id.btn_next).hasOnClickListeners());
        assertEquals(R.drawable.ic_notification_previous, icon(view, R.id.iv_previous));
        assertTrue(view.findViewById(R.id.btn_previous).hasOnClickListeners());
    }

    @Test
    public void coverUrlIsLoadedIntoNotification() throws Exception {
        AudioInfo info = showTrackWithCoverUrl();
        // Runs the queued cover result, which refreshes the notification.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(8, info.cover.getWidth());
        // The same bitmap object is stored in info.cover and shown, so the loader writes back into
        // the caller's AudioInfo.
        assertSame(info.cover, cover(shown()));
    }

    @Test
    public void controlBroadcastsReachListener() {
        service.start(app);
        service.setControlListener(listener);

        broadcast(HTAudioService.ACTION_PLAY);
        broadcast(HTAudioService.ACTION_NEXT);
        broadcast(HTAudioService.ACTION_PREVIOUS);

        assertEquals("play next previous ", calls.toString());
    }

    @Test
    public void stopControlsAndDestroyRemoveNotificationAndReceiver() {
        service.start(app);
        service.setControlListener(listener);
        service.stopControls();
        // After stopControls, a refresh posts nothing and the receiver no longer forwards
        // broadcasts.
        service.refreshNotification();
        broadcast(HTAudioService.ACTION_PLAY);

        assertNull(notification());
        assertEquals("", calls.toString());

        service.start(app);
        // Destroying the service removes the notification, unregisters the receiver and clears the
        // static instance.
        controller.destroy();

        assertNull(notification());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertNull(HTAudioService.instance);
    }

    @Test
    public void appLabelComesFromManifest() {
        // The label is read from the manifest's application label.
        assertEquals("Audio Player", HTAudioService.getAppLabel(app));
    }

    @Test
    public void missingTitleShowsAppLabelAndArtistFollowsLayout() {
        service.start(app);
        // A null title falls back to the app label, and a null artist shows as empty text that
        // stays visible.
        service.updateTrack(track(null, null));

        View view = shown();
        assertEquals("Audio Player", text(view, R.id.tv_title));
        assertEquals("", text(view, R.id.tv_artist));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_artist).getVisibility());

        AudioInfo alternate = track("", "");
        alternate.alternateLayout = true;
        // Empty strings are treated like null for the title; with alternateLayout and an empty
        // artist, the artist view is hidden entirely.
        service.updateTrack(alternate);

        view = shown();
        assertEquals("Audio Player", text(view, R.id.tv_title));
        assertEquals(View.GONE, view.findViewById(R.id.tv_artist).getVisibility());
    }

    @Test
    public void blankUrlKeepsCoverAndLateCoverIsDropped() throws Exception {
        // The first track's cover result is queued on the main looper but has not yet run.
        showTrackWithCoverUrl();

        AudioInfo second = track("Second", "Band");
        // A whitespace-only URL starts no load and keeps the supplied cover bitmap.
        second.coverUrl = " ";
        Bitmap kept = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        second.cover = kept;
        service.updateTrack(second);
        // This delivers the first track's late cover; the assertions show it replaces neither
        // second.cover nor the shown cover.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(kept, second.cover);
        View view = shown();
        assertEquals("Second", text(view, R.id.tv_title));
        assertSame(kept, cover(view));
    }

    @Test
    public void nothingIsPostedOrCalledOutsideItsState() {
        // Before start, updateTrack posts no notification.
        service.updateTrack(track("Song", "Band"));
        assertNull(notification());

        service.start(app);
        // A control broadcast arriving before any listener is set is not recorded anywhere.
        broadcast(HTAudioService.ACTION_PLAY);
        service.setControlListener(listener);
        // An action outside the three controls reaches no callback.
        broadcast(".com.audioplay.action.stop");
        assertEquals("", calls.toString());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void resourceIdNeedsTypeAndName() {
        // A bare name with no type part makes getResourceId throw instead of returning an id.
        service.getResourceId("ic_launcher");
    }
}
