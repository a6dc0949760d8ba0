/*
 * Base class for the Robolectric tests. Before each test it wipes the app's database folder and
 * creates fresh drive folders in a temporary directory. It also points the Dropbox and OneDrive
 * roots and the Drive root URL at them through system properties, registers two Google accounts
 * and opens a LinkServer; after each test it closes both servers. start launches LinkActivity on a
 * link, and the remaining helpers act as the user on its folder picker and alerts. idleUntil polls
 * the main looper until a condition holds, so work finished on background threads gets handled.
 */
package com.torbedex.linktoclouddrive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedex.linktoclouddrive.utils.CloudFileUpload;
import com.torbedex.linktoclouddrive.utils.CloudFolder;

import localdrive.DriveServer;
import localdrive.FolderTree;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The stand-ins on fresh folder trees, the app with no data, and helpers that act as the user. */
public abstract class AppTest {
    File dropboxRoot;
    File googleDriveRoot;
    File oneDriveRoot;
    DriveServer driveServer;
    LinkServer linkServer;
    ActivityController<LinkActivity> controller;
    LinkActivity activity;
    /**
     * Holds the folder picker from the last tap that opened one, and it is kept when a later tap
     * opens nothing.
     */
    Dialog folderDialog;

    @Before
    public void startStandIns() throws IOException {
        // Deletes the parent of profileDBPath, which is the app folder, so the profile, account
        // and upload databases from earlier tests all go.
        FolderTree.delete(new File(Constant.profileDBPath).getParentFile());
        File drives = Files.createTempDirectory("drives").toFile();
        dropboxRoot = new File(drives, "dropbox");
        googleDriveRoot = new File(drives, "googledrive");
        oneDriveRoot = new File(drives, "onedrive");
        dropboxRoot.mkdirs();
        oneDriveRoot.mkdirs();
        System.setProperty("dropbox.root", dropboxRoot.getPath());
        System.setProperty("onedrive.root", oneDriveRoot.getPath());
        // System properties outlive a test in the same JVM, so settings one test set would
        // otherwise leak into the next.
        for (String setting : new String[] {"dropbox.quota", "dropbox.name", "onedrive.quota", "onedrive.name"}) {
            System.clearProperty(setting);
        }
        driveServer = new DriveServer(googleDriveRoot, 15L << 30);
        System.setProperty("drive.rootUrl", driveServer.getRootUrl());
        Context app = RuntimeEnvironment.getApplication();
        // These two accounts are what the Google Drive account chooser offers in the tests.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.google"));
        linkServer = new LinkServer(true);
    }

    @After
    public void stopStandIns() throws IOException {
        linkServer.close();
        driveServer.stop();
    }

    LinkActivity start(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        // setup runs the activity through create, start, post-create, resume and visible, so its
        // views exist on return.
        controller = Robolectric.buildActivity(LinkActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Runs pending main-looper tasks, checks the condition, then sleeps 10 ms. It fails with
     * "timed out" after 20 s.
     */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of silently
                // stopping the wait.
                throw new AssertionError(e);
            }
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the drive's picture and keeps the folder picker that opens, if one does. */
    void tap(int driveButton) {
        Dialog before = latestDialog();
        activity.findViewById(driveButton).performClick();
        // The identity comparison tells whether the click opened a new dialog. When it did not, as
        // in the fast-save case, the earlier picker is kept.
        folderDialog = latestDialog() != before ? latestDialog() : folderDialog;
    }

    ListView folderList() {
        return (ListView) folderDialog.findViewById(R.id.folder_list_view);
    }

    List<String> folderNames() {
        List<String> names = new ArrayList<String>();
        ListView list = folderList();
        // An adapter that is not yet set gives an empty list instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((CloudFolder) list.getAdapter().getItem(i)).folderName);
        }
        return names;
    }

    void waitForFolders(String... names) {
        // The comparison is done as sets, so order and duplicates are ignored. Calling it with no
        // names waits for an empty listing.
        idleUntil(() -> new HashSet<String>(folderNames()).equals(Set.of(names)));
    }

    View folderRow(String name) {
        ListView list = folderList();
        // The name must already be listed, because indexOf returns -1 otherwise.
        int position = folderNames().indexOf(name);
        // This builds a fresh row from the adapter instead of finding the on-screen child, so
        // clicks on it reach the listeners the adapter attaches.
        return list.getAdapter().getView(position, null, list);
    }

    void openFolder(String name) {
        ListView list = folderList();
        int position = folderNames().indexOf(name);
        // The position is also passed as the item id.
        list.performItemClick(folderRow(name), position, position);
    }

    void selectFolder(String name) {
        folderRow(name).findViewById(R.id.folder_radiobutton).performClick();
    }

    /** Answers the latest alert with its positive button, whose listener runs from the looper. */
    static void confirm() {
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the listener posted to the main looper before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The id of an advanced settings view, such as "dropbox_space_editText". */
    static int settingsId(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for a name that does not exist, and findViewById(0) then finds
        // nothing.
        return app.getResources().getIdentifier("advanced_settings_" + name, "id", app.getPackageName());
    }

    void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static List<CloudFileUpload> uploads() {
        List<CloudFileUpload> uploads = CloudFileUpload.getFileList();
        // A null upload list becomes an empty one, so callers can call size() on it.
        return uploads == null ? new ArrayList<CloudFileUpload>() : uploads;
    }

    static String status() {
        // This is the first upload's status, and it throws when there are no uploads.
        return uploads().get(0).status;
    }

    /** The texts a posted notification shows. */
    static String notificationText(int id) {
        Context app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their texts
        // can be read. This returns null when no notification with that id is posted.
        return notification == null ? null : texts(notification.contentView.apply(app, new FrameLayout(app)));
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            // Each TextView adds one line, in depth-first order.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
