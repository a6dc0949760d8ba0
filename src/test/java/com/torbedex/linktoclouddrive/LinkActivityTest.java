/*
 * Drives the main link screen under Robolectric and checks it only through its views, menu items,
 * dialogs, toasts, started services and stored data. Each test begins with start, with or without
 * a shared link, then clicks menu items and buttons and reads back the dialogs that appear.
 * Profiles, uploads and preferences written in one step stay stored for the later steps of the
 * same test; a second start shows that the guide and the version dialog are remembered. Uploads
 * are stored with addUpload, and refresh runs the main looper for a second so an open upload list
 * picks up changes.
 */
package com.torbedex.linktoclouddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedex.linktoclouddrive.utils.CheckSpaceService;
import com.torbedex.linktoclouddrive.utils.CloudFile;
import com.torbedex.linktoclouddrive.utils.CloudFileUpload;
import com.torbedex.linktoclouddrive.utils.CloudFolder;
import com.torbedex.linktoclouddrive.utils.CloudHost;
import com.torbedex.linktoclouddrive.utils.CloudHostDropbox;
import com.torbedex.linktoclouddrive.utils.CloudHostGoogleDrive;
import com.torbedex.linktoclouddrive.utils.CloudHostOneDrive;
import com.torbedex.linktoclouddrive.utils.CloudProfile;
import com.torbedex.linktoclouddrive.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The main screen's jobs: start, links, advanced settings, the progress list, guide and about. */
@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest extends AppTest {

    /**
     * Current text of the link field, which a shared link or the user fills.
     */
    private String link() {
        return ((EditText) activity.findViewById(R.id.link_edittext)).getText().toString();
    }

    @Test
    public void startShowsTheGuideTheVersionOnceTheMenuAndStartsTheWatch() {
        // Null means the activity opens with no shared link.
        start(null);
        // On a first start both guide overlays cover the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_mask).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_drive_mask).getVisibility());
        AlertDialog version = latestAlert();
        assertTrue(version.isShowing());
        assertEquals("Version LinkToCloudDrive V1.0", shadowOf(version).getTitle().toString());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Four items, as many as the menu ids these tests click.
        assertEquals(4, menu.size());
        // Starting the activity also starts CheckSpaceService with the runCheckSpace job, and this
        // is the first service started.
        Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckSpaceService.class.getName(), watch.getComponent().getClassName());
        assertEquals("runCheckSpace", watch.getStringExtra("FuncType"));

        // One tap on the main overlay hides the drive overlay too.
        activity.findViewById(R.id.rl_mask).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_drive_mask).getVisibility());
        // A second start in the same test keeps the guide hidden and opens no new alert, since
        // assertSame finds the same version dialog.
        start(null);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_mask).getVisibility());
        assertSame(version, latestAlert());
    }

    @Test
    public void aSharedLinkFillsTheLinkField() {
        start("https://example.com/a/report.pdf");
        assertEquals("https://example.com/a/report.pdf", link());
        // Android pauses an activity before it gets a new intent and resumes it after, so the test
        // repeats that order.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/b/photo.jpg")));
        controller.resume();
        assertEquals("https://example.com/b/photo.jpg", link());
    }

    @Test
    public void aLinkWithoutAFileExtensionAsksForAFileUrl() {
        // The path "download" has no file extension.
        start("http://localhost/download");
        Dialog before = latestDialog();
        for (int button : new int[] {R.id.dropbox_button, R.id.googledrive_button, R.id.onedrive_button}) {
            // Cleared before each click so the check sees only that click's toast.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            assertEquals(activity.getString(R.string.link_please_paste_file_url), ShadowToast.getTextOfLatestToast());
        }
        ((EditText) activity.findViewById(R.id.link_edittext)).setText("");
        ShadowToast.reset();
        activity.findViewById(R.id.dropbox_button).performClick();
        assertEquals(activity.getString(R.string.link_please_paste_file_url), ShadowToast.getTextOfLatestToast());
        // None of the four refused clicks opened a dialog.
        assertSame(before, latestDialog());
    }

    /**
     * Reads a settings field found by its id name through settingsId.
     */
    private static String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(settingsId(name))).getText().toString();
    }

    /**
     * The host object only selects which stored profile getProfile returns, so a new instance is
     * enough.
     */
    private static int freeSpace(CloudHost host) {
        return CloudProfile.getProfile(host).freeSpace;
    }

    @Test
    public void advancedSettingsShowSaveAndDropChanges() {
        // A stored Dropbox profile, saved before start so the settings dialog shows it; the folder
        // /Docs hangs under the root folder.
        CloudHostDropbox dropbox = new CloudHostDropbox();
        dropbox.defaultFolder = new CloudFolder("Docs", "/Docs", "/Docs", new CloudFolder("", "/", "/", null));
        dropbox.isFastSave = true;
        dropbox.isSpaceNotification = true;
        dropbox.freeSpace = 80;
        dropbox.setProfile();
        start(null);
        shadowOf(activity).clickMenuItem(R.id.action_advanced_settings);
        Dialog settings = latestDialog();
        assertEquals("/Docs", text(settings, "dropbox_folder_editText"));
        assertTrue(((CheckBox) settings.findViewById(settingsId("dropbox_fastsave_checkbox"))).isChecked());
        assertTrue(((CheckBox) settings.findViewById(settingsId("dropbox_notification_checkbox"))).isChecked());
        assertEquals("80", text(settings, "dropbox_space_editText"));
        // Google Drive has no stored profile, so its folder is empty, fast save is off, and space
        // shows 50.
        assertEquals("", text(settings, "googledrive_folder_editText"));
        assertFalse(settings.findViewById(settingsId("googledrive_fastsave_checkbox")).isEnabled());
        assertEquals("50", text(settings, "googledrive_space_editText"));

        EditText dropboxSpace = settings.findViewById(settingsId("dropbox_space_editText"));
        EditText googleDriveSpace = settings.findViewById(settingsId("googledrive_space_editText"));
        Button set = settings.findViewById(R.id.advanced_settings_set_button);
        // Set is enabled only while every space field has text: Google empty gives off, Dropbox
        // empty with Google 120 gives off, both filled gives on.
        googleDriveSpace.setText("");
        assertFalse(set.isEnabled());
        dropboxSpace.setText("");
        googleDriveSpace.setText("120");
        assertFalse(set.isEnabled());
        dropboxSpace.setText("80");
        assertTrue(set.isEnabled());
        // Saving closes the dialog and stores all three hosts: Google Drive 120, Dropbox 80, and
        // OneDrive its shown 50.
        set.performClick();
        assertFalse(settings.isShowing());
        assertEquals(120, freeSpace(new CloudHostGoogleDrive()));
        assertEquals(80, freeSpace(new CloudHostDropbox()));
        assertEquals(50, freeSpace(new CloudHostOneDrive()));

        shadowOf(activity).clickMenuItem(R.id.action_advanced_settings);
        settings = latestDialog();
        ((EditText) settings.findViewById(settingsId("dropbox_space_editText"))).setText("5");
        // Cancel drops the edit to 5, so Dropbox keeps 80.
        settings.findViewById(R.id.advanced_settings_cancel_button).performClick();
        assertEquals(80, freeSpace(new CloudHostDropbox()));
    }

    /**
     * Stores one upload of fileName under account 1ann with the given status letter; the last
     * CloudFile value, 100, is the size a finished row shows as "100.0 Bytes".
     */
    private static void addUpload(String status, String fileName) {
        CloudFileUpload upload = new CloudFileUpload();
        upload.account = "1ann";
        upload.status = status;
        upload.defaultFile = new CloudFile(1, "/Docs", "/Docs", "http://localhost/" + fileName, fileName, "", 10, 100);
        upload.setFile();
    }

    /**
     * Builds each row fresh through the adapter with no recycled view and matches the end of its
     * file name; null when no row matches.
     */
    private static View row(ListView list, String fileName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.file_name_textview)).getText().toString().endsWith(fileName)) {
                return row;
            }
        }
        return null;
    }

    /**
     * One second of main looper time, enough for the open list to show stored changes in the steps
     * below.
     */
    private static void refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void progressListGroupsRefreshesDeletesAndClears() {
        start(null);
        shadowOf(activity).clickMenuItem(R.id.action_upload_progress);
        Dialog progress = latestDialog();
        // With nothing stored the dialog shows its empty text instead of the list.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.notification_no_uploads_text_view).getVisibility());
        assertEquals(View.GONE, progress.findViewById(R.id.progress_list_view).getVisibility());
        progress.dismiss();

        // The account is set before any upload is stored or the list is opened.
        CloudProfile.setAccount("1", "ann");
        addUpload("S", "done.pdf");
        addUpload("R", "running.pdf");
        addUpload("E", "failed.pdf");
        // The shadow ActivityManager reports LinkActivity as the top task from here on.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, LinkActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        shadowOf(activity).clickMenuItem(R.id.action_upload_progress);
        progress = latestDialog();
        ListView list = progress.findViewById(R.id.progress_list_view);
        assertEquals(View.GONE, progress.findViewById(R.id.notification_no_uploads_text_view).getVisibility());
        // Rows come in status order R, E, S: the running upload first, titled as saving, and with
        // its delete button hidden.
        View running = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) running.findViewById(R.id.file_name_textview)).getText().toString().endsWith("running.pdf"));
        assertEquals(activity.getString(R.string.title_save_in_progress), ((TextView) running.findViewById(R.id.upload_progress_title_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, running.findViewById(R.id.delete_button).getVisibility());
        View failed = list.getAdapter().getView(1, null, list);
        // The failed row starts a group with the error title, while the finished row after it does
        // not start one.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.group_layout).getVisibility());
        assertEquals(activity.getString(R.string.error_title), ((TextView) failed.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.group_layout).getVisibility());
        assertEquals("100.0 Bytes", ((TextView) row(list, "done.pdf").findViewById(R.id.status)).getText().toString());

        // An upload stored while the list is open shows up after a refresh: three rows become
        // four.
        addUpload("S", "later.pdf");
        refresh();
        assertEquals(4, list.getAdapter().getCount());

        // The action button on a finished row removes it once confirmed.
        row(list, "done.pdf").findViewById(R.id.file_action_button).performClick();
        confirm();
        refresh();
        assertEquals(null, row(list, "done.pdf"));

        // Deleting the failed row leaves only the running upload, both in the list and in stored
        // uploads.
        row(list, "failed.pdf").findViewById(R.id.delete_button).performClick();
        confirm();
        refresh();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("R", uploads().get(0).status);

        // A tap on the summary notification opens the list again.
        progress.dismiss();
        // The summary notification posted under this id.
        Notification summary = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(733739);
        controller.pause();
        // Its content intent is replayed as a new intent in the same pause, new intent, resume
        // order.
        controller.newIntent(shadowOf(summary.contentIntent).getSavedIntent());
        controller.resume();
        // The replay opens a new list dialog rather than showing the dismissed one.
        assertTrue(latestDialog() != progress && latestDialog().isShowing());
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.progress_list_view).getVisibility());
    }

    @Test
    public void guideShowsEveryOverlayAgainAndAboutShowsTheVersion() {
        start(null);
        // Dismisses the main overlay, then the settings overlay, and marks FolderMask as seen.
        activity.findViewById(R.id.rl_mask).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_advanced_settings);
        latestDialog().findViewById(R.id.rl_setting_mask).performClick();
        Utils.setPreferences("FolderMask", 1, activity);
        latestDialog().dismiss();

        // The guide item shows the main overlay again and resets FolderMask to 0.
        shadowOf(activity).clickMenuItem(R.id.action_navigation);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_mask).getVisibility());
        assertEquals(0, Utils.getPreferences("FolderMask", activity));
        shadowOf(activity).clickMenuItem(R.id.action_advanced_settings);
        // The settings overlay is back as well.
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.rl_setting_mask).getVisibility());
        latestDialog().dismiss();

        AlertDialog first = latestAlert();
        // About opens a new alert, separate from the first-start one, with the same version title.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertTrue(latestAlert() != first && latestAlert().isShowing());
        assertEquals("Version LinkToCloudDrive V1.0", shadowOf(latestAlert()).getTitle().toString());
    }
}
