/*
 * Tests the free-space watch service, the receiver for boot and shutdown broadcasts, and what
 * happens when LinkActivity is destroyed. The helpers set a drive's profile to be watched and put
 * one running upload into the upload store. The first test gives each drive a different free
 * space, then counts the notifications the service posts and checks there are none after it is
 * destroyed. The others check that boot starts the service and that shutdown or leaving marks
 * running uploads as cancelled.
 */
package com.torbedex.linktoclouddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torbedex.linktoclouddrive.dbx.PegaDbx;
import com.torbedex.linktoclouddrive.utils.CheckSpaceService;
import com.torbedex.linktoclouddrive.utils.CloudFile;
import com.torbedex.linktoclouddrive.utils.CloudFileUpload;
import com.torbedex.linktoclouddrive.utils.CloudHost;
import com.torbedex.linktoclouddrive.utils.CloudHostDropbox;
import com.torbedex.linktoclouddrive.utils.CloudHostGoogleDrive;
import com.torbedex.linktoclouddrive.utils.CloudHostOneDrive;
import com.torbedex.linktoclouddrive.utils.CloudProfile;
import com.torbedex.linktoclouddrive.utils.Utils;

import localdrive.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The free-space watch, the boot and shutdown receiver, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int notifications() {
        // Counts the notifications currently posted through the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private static void watchSpace(CloudHost host) {
        host.isSpaceNotification = true;
        // setProfile stores the flag, and the watch reads it back from the stored profile.
        host.setProfile();
    }

    private static void addRunningUpload() {
        // The code "1" is the one DriveJobsTest gives Dropbox. The upload's account below is that
        // code followed by the name stored here.
        CloudProfile.setAccount("1", "ann");
        CloudFileUpload upload = new CloudFileUpload();
        upload.account = "1ann";
        // "R" is the running status. Shutdown and leaving are expected to turn it into "D".
        upload.status = "R";
        upload.defaultFile = new CloudFile(1, "/Docs", "/Docs", "http://localhost/a.pdf", "a.pdf", "", 0, 100);
        upload.setFile();
    }

    @Test
    public void watchNotifiesEachWatchedDriveBelowItsThreshold() throws Exception {
        // 50 MB in the settings: Dropbox and Google Drive have 40 MiB free, OneDrive 100 MiB.
        System.setProperty("dropbox.quota", Long.toString(40L << 20));
        // 100L << 20 is 104,857,600 bytes (about 105 MB), which is above the 50 MB threshold.
        System.setProperty("onedrive.quota", Long.toString(100L << 20));
        driveServer.stop();
        // 40L << 20 is 41,943,040 bytes (about 42 MB), below 50 MB. The root URL property is set
        // again so the app reaches the new server.
        driveServer = new DriveServer(googleDriveRoot, 40L << 20);
        System.setProperty("drive.rootUrl", driveServer.getRootUrl());
        // Constructing PegaDbx sets its static context, which storeKeys needs. A stored token pair
        // then makes the Dropbox session linked.
        new PegaDbx(app);
        PegaDbx.storeKeys("key", "secret");
        app.getSharedPreferences("account_picker", Context.MODE_PRIVATE).edit().putString("account_name", "ann@example.com").commit();
        // Built once with an activity and an empty callback. The idle below runs whatever it
        // posted before the hosts are saved as watched.
        new CloudHostOneDrive(Robolectric.buildActivity(Activity.class).get(), app, account -> { });
        shadowOf(Looper.getMainLooper()).idle();
        watchSpace(new CloudHostDropbox());
        watchSpace(new CloudHostGoogleDrive());
        watchSpace(new CloudHostOneDrive());

        // This uses start flags 0 and start id 1.
        ServiceController<CheckSpaceService> watch = Robolectric.buildService(CheckSpaceService.class, new Intent().putExtra("FuncType", "runCheckSpace")).create().startCommand(0, 1);
        try {
            assertEquals(1, Utils.getPreferencesInt("IsSpaceChecking", app));
            // Two are expected: Dropbox and Google Drive at about 42 MB fall below 50 MB, and
            // OneDrive at about 105 MB does not.
            idleUntil(() -> notifications() == 2);
            // Two more seconds of looper time show that no third notification follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(2, notifications());
            String text = texts(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentView.apply(app, null));
            assertTrue(text, text.contains(app.getString(R.string.error_not_enough_free_space)) && text.contains("50 MB"));
        } finally {
            // Destroying the service in finally stops the watch even when an assertion above
            // fails.
            watch.destroy();
        }
        // Once the service is destroyed, the next check (10 s on) posts nothing.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Waits 12 s, which covers the 10 s interval plus a margin. The condition turns true on
        // the deadline, so idleUntil returns instead of failing.
        long end = System.currentTimeMillis() + 12000;
        idleUntil(() -> notifications() > 0 || System.currentTimeMillis() > end);
        assertEquals(0, notifications());
    }

    @Test
    public void bootStartsTheWatchAndShutdownCancelsRunningUploads() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(CheckSpaceService.class.getName(), watch.getComponent().getClassName());
        assertEquals("runCheckSpace", watch.getStringExtra("FuncType"));

        addRunningUpload();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // The shutdown broadcast turned the running upload's "R" into "D".
        assertEquals("D", status());
    }

    @Test
    public void leavingCancelsRunningUploadsEvenOnAFreshInstall() {
        start(null);
        // Set to 1 beforehand so the assertion below shows that destroying the activity resets it
        // to 0.
        Utils.setPreferencesInt("IsSpaceChecking", 1, app);
        controller.pause().stop().destroy();
        // With no uploads at all, the notification shows only the success title.
        assertEquals(app.getString(R.string.notification_title_success), notificationText(733739).trim());
        assertEquals(0, Utils.getPreferencesInt("IsSpaceChecking", app));

        start(null);
        addRunningUpload();
        controller.pause().stop().destroy();
        assertEquals("D", status());
        // The count follows a full-width colon, as in the app's notification texts.
        assertTrue(notificationText(733739).contains(app.getString(R.string.notification_cancelled) + "：1"));
    }
}
