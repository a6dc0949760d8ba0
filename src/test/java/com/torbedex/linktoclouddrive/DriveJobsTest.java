/*
 * Runs every test once for each of Dropbox, Google Drive and OneDrive through a parameterized
 * Robolectric runner. The helpers map the enum's ordinal to the host's code, its button, its root
 * folder and a fresh CloudHost, so the arrays must keep the enum's order. signIn does the sign-in
 * the way each host expects: Dropbox through a property and a pause and resume, Google Drive
 * through the chooser's result, and OneDrive through a property only. openPicker, uploadToDocs and
 * progressAction build on these steps. The tests then check the uploaded bytes, the stored
 * profile, upload statuses and the alerts shown.
 */
package com.torbedex.linktoclouddrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedex.linktoclouddrive.utils.CloudHost;
import com.torbedex.linktoclouddrive.utils.CloudHostDropbox;
import com.torbedex.linktoclouddrive.utils.CloudHostGoogleDrive;
import com.torbedex.linktoclouddrive.utils.CloudHostOneDrive;
import com.torbedex.linktoclouddrive.utils.CloudProfile;

import localdrive.FolderTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 7 and the drive's part of 8 and 9, for each of the three drives. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DriveJobsTest extends AppTest {
    /**
     * The order matters, because ordinal() indexes every per-host array below.
     */
    enum Host { DROPBOX, GOOGLE_DRIVE, ONEDRIVE }

    @Parameters(name = "{0}")
    public static List<Object[]> hosts() {
        return Arrays.asList(new Object[][] {{Host.DROPBOX}, {Host.GOOGLE_DRIVE}, {Host.ONEDRIVE}});
    }

    private final Host host;

    public DriveJobsTest(Host host) {
        this.host = host;
    }

    private int code() {
        // This gives DROPBOX 1, GOOGLE_DRIVE 2 and ONEDRIVE 3, the key used with
        // CloudProfile.getAccount.
        return host.ordinal() + 1;
    }

    private int button() {
        return new int[] {R.id.dropbox_button, R.id.googledrive_button, R.id.onedrive_button}[host.ordinal()];
    }

    private File root() {
        return new File[] {dropboxRoot, googleDriveRoot, oneDriveRoot}[host.ordinal()];
    }

    private CloudHost newHost() {
        // All three hosts are constructed on each call, and only the one at the host's ordinal is
        // returned.
        return new CloudHost[] {new CloudHostDropbox(), new CloudHostGoogleDrive(), new CloudHostOneDrive()}[host.ordinal()];
    }

    /** Plays the sign-in screen's part, signing in as this account. */
    private void signIn(String account) {
        if (host == Host.DROPBOX) {
            System.setProperty("dropbox.name", account);
            // The pause and resume lets the activity see the name on resume.
            controller.pause().resume();
        } else if (host == Host.GOOGLE_DRIVE) {
            // This takes the chooser intent the tap started, and it is null if the activity
            // started none.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        } else {
            System.setProperty("onedrive.name", account);
        }
    }

    private void openPicker() {
        // Docs is created before the launch so the first listing shows it.
        new File(root(), "Docs").mkdirs();
        start(linkServer.url("report.pdf"));
        tap(button());
        signIn("ann@example.com");
        waitForFolders("Docs");
    }

    /** Uploads into Docs without making it the default folder. */
    private void uploadToDocs() {
        openPicker();
        selectFolder("Docs");
        ((CheckBox) folderDialog.findViewById(R.id.folder_list_set_folder_checkbox)).setChecked(false);
        // The default-folder box was unchecked just above, so this upload leaves the saved profile
        // without a default folder.
        click(folderDialog, R.id.folder_list_set_button);
    }

    private File uploaded() {
        return new File(root(), "Docs/report.pdf");
    }

    private void assertUploaded() throws Exception {
        // The file on the drive must equal the served bytes exactly.
        assertArrayEquals(linkServer.content, Files.readAllBytes(uploaded().toPath()));
    }

    @Test
    public void uploadsTheLinkedFileIntoTheFolderPicked() throws Exception {
        new File(root(), "Docs/Sub").mkdirs();
        openPicker();
        openFolder("Docs");
        waitForFolders("Sub");
        // After opening a folder, the path text shows it, here "/Docs".
        assertEquals("/Docs", ((TextView) folderDialog.findViewById(R.id.folder_path_text)).getText().toString());
        click(folderDialog, R.id.back_button);
        waitForFolders("Docs");
        selectFolder("Docs");
        click(folderDialog, R.id.folder_list_set_button);

        // The status is checked before linkServer.release(); the test then waits for "S".
        assertEquals("R", status());
        linkServer.release();
        String success = activity.getString(R.string.notification_success) + "：1";
        // String.valueOf turns a missing notification into "null", so the wait keeps polling
        // instead of throwing.
        idleUntil(() -> "S".equals(status()) && String.valueOf(notificationText(733739)).contains(success));
        assertUploaded();
        CloudHost saved = newHost();
        saved.getProfile();
        // The default-folder box was left as it was, so the picked folder was also saved as the
        // default.
        assertEquals("/Docs", saved.defaultFolder.folderPath);
    }

    @Test
    public void fastSavesIntoTheDefaultFolderPickedInSettings() throws Exception {
        new File(root(), "Docs").mkdirs();
        start(linkServer.url("report.pdf"));
        // Releasing early lets the later fast save finish without further steps.
        linkServer.release();
        shadowOf(activity).clickMenuItem(R.id.action_advanced_settings);
        Dialog settings = latestDialog();
        String drive = new String[] {"dropbox", "googledrive", "onedrive"}[host.ordinal()];
        EditText folderField = settings.findViewById(settingsId(drive + "_folder_editText"));
        CheckBox fastSave = settings.findViewById(settingsId(drive + "_fastsave_checkbox"));
        // Fast save stays disabled until a default folder is filled in.
        assertFalse(fastSave.isEnabled());
        // A down and an up touch event on the folder field open the picker. The arguments are down
        // time, event time, action, x, y and meta state.
        folderField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        folderField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        folderDialog = latestDialog();
        // Opened from the settings, the picker hides its set-default row.
        assertEquals(View.GONE, folderDialog.findViewById(R.id.folder_list_set_folder_layout).getVisibility());
        signIn("ann@example.com");
        waitForFolders("Docs");
        selectFolder("Docs");
        click(folderDialog, R.id.folder_list_set_button);
        assertEquals("/Docs", folderField.getText().toString());
        fastSave.setChecked(true);
        click(settings, R.id.advanced_settings_set_button);

        // The account picker is cleared, so Google Drive asks for an account again and signIn
        // below answers it.
        activity.clearAccountPicker();
        tap(button());
        if (host == Host.GOOGLE_DRIVE) {
            signIn("ann@example.com");
        }
        // No new dialog appeared, so the tap uploaded directly into the default folder without
        // opening the picker.
        assertSame(folderDialog, latestDialog());
        // Exactly one upload must exist, which shows the fast save did not queue a second one.
        idleUntil(() -> uploads().size() == 1 && "S".equals(status()));
        assertUploaded();
    }

    private AlertDialog newFolder(String name) {
        click(folderDialog, R.id.folder_list_new_folder_button);
        AlertDialog dialog = latestAlert();
        Button add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Add stays disabled while the name field is empty and turns enabled once it has text.
        assertFalse(add.isEnabled());
        ((EditText) shadowOf(dialog).getView()).setText(name);
        assertTrue(add.isEnabled());
        add.performClick();
        return dialog;
    }

    @Test
    public void makesNewFoldersInTheRootAndInAFolder() {
        openPicker();
        newFolder("Fresh");
        waitForFolders("Docs", "Fresh");
        assertTrue(new File(root(), "Fresh").isDirectory());
        openFolder("Docs");
        // Docs has no subfolders yet, so this waits for an empty listing.
        waitForFolders();
        newFolder("Inner");
        waitForFolders("Inner");
        assertTrue(new File(root(), "Docs/Inner").isDirectory());

        // A second "Inner" in the same folder must fail. The wait is for an alert other than the
        // name dialog itself.
        AlertDialog dialog = newFolder("Inner");
        idleUntil(() -> latestAlert() != dialog);
        assertEquals(activity.getString(R.string.dialog_title_new_folder_fail), shadowOf(latestAlert()).getTitle().toString());
        assertEquals(activity.getString(R.string.error_folder_already_exists), shadowOf(latestAlert()).getMessage().toString());
    }

    @Test
    public void switchesToAnotherAccount() {
        CloudHost profile = newHost();
        // The value 7 marks the stored profile, so the test can tell whether switching kept it or
        // wiped it.
        profile.freeSpace = 7;
        profile.setProfile();
        openPicker();
        Button switchAccount = folderDialog.findViewById(R.id.switch_account_button);
        // The button becomes visible once the account is known, and its label is that account's
        // name.
        idleUntil(() -> switchAccount.getVisibility() == View.VISIBLE);
        assertEquals("ann@example.com", switchAccount.getText().toString());

        switchAccount.performClick();
        // Choosing the negative answer cancels the switch, so the profile keeps 7.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(7, CloudProfile.getProfile(newHost()).freeSpace);
        switchAccount.performClick();
        // Both properties are set before confirming, and only the current host's property is read.
        System.setProperty("dropbox.name", "bob@example.com");
        System.setProperty("onedrive.name", "bob@example.com");
        confirm();
        // Confirming the switch deletes the stored profile.
        assertNull(CloudProfile.getProfile(newHost()));
        signIn("bob@example.com");
        idleUntil(() -> switchAccount.getVisibility() == View.VISIBLE);
        assertEquals("bob@example.com", switchAccount.getText().toString());
        // The new name is stored under this host's code.
        assertEquals("bob@example.com", CloudProfile.getAccount(Integer.toString(code())));
        waitForFolders("Docs");
    }

    private Button progressAction() {
        // Opens the progress dialog and returns the action button of its first row, which reads
        // Cancel or Retry depending on the upload's state.
        shadowOf(activity).clickMenuItem(R.id.action_upload_progress);
        ListView list = latestDialog().findViewById(R.id.progress_list_view);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.file_action_button);
    }

    @Test
    public void cancelsARunningUploadThenRetriesIt() throws Exception {
        uploadToDocs();
        Button cancel = progressAction();
        assertEquals(activity.getString(R.string.global_cancel), cancel.getText().toString());
        cancel.performClick();
        confirm();
        // Cancelling marks the upload "D" at once, while its transfer is still held by the link
        // server.
        assertEquals("D", status());

        linkServer.release();
        if (host == Host.ONEDRIVE) {
            // The transfer reports after the cancel, and the file it began is deleted.
            idleUntil(() -> uploads().get(0).defaultFile.fileTransferedBytes > 0 && !uploaded().exists());
            assertEquals("D", status());
        } else {
            // For Dropbox and Google Drive, the held transfer ends as "E" once released, and no
            // file is left on the drive.
            idleUntil(() -> "E".equals(status()) && !uploaded().exists());
        }

        Button retry = progressAction();
        assertEquals(activity.getString(R.string.global_retry), retry.getText().toString());
        // Retrying the same upload must end as "S" with the full content on the drive.
        retry.performClick();
        idleUntil(() -> "S".equals(status()));
        assertUploaded();
    }

    @Test
    public void aLinkThatCannotBeFetchedEndsAsAFailedUpload() throws Exception {
        openPicker();
        // The link server is closed before the upload starts, so fetching the link fails.
        linkServer.close();
        selectFolder("Docs");
        click(folderDialog, R.id.folder_list_set_button);
        String failure = activity.getString(R.string.notification_failure) + "：1";
        idleUntil(() -> "E".equals(status()) && String.valueOf(notificationText(733739)).contains(failure));
        // Dropbox reports the fetch failure, while the other two hosts show the unknown-error
        // message.
        int message = host == Host.DROPBOX ? R.string.error_get_web_file_fail : R.string.error_unknown_error;
        assertEquals(activity.getString(message), uploads().get(0).defaultFile.fileMessage);
        assertFalse(uploaded().exists());
    }

    @Test
    public void aLinkWithoutALengthIsUploadedOrFailsButIsNeverShownAsSaved() throws Exception {
        // The link is served without a length and released before the upload starts.
        linkServer.withLength = false;
        linkServer.release();
        uploadToDocs();
        // Dropbox ends such an upload as "E", while Google Drive and OneDrive upload it fully.
        if (host == Host.DROPBOX) {
            idleUntil(() -> "E".equals(status()));
            assertEquals(activity.getString(R.string.error_get_web_file_fail), uploads().get(0).defaultFile.fileMessage);
        } else {
            idleUntil(() -> "S".equals(status()));
            assertUploaded();
        }
    }

    @Test
    public void aDefaultFolderGoneFromTheDriveShowsTheListingError() {
        new File(root(), "Docs/Sub").mkdirs();
        openPicker();
        openFolder("Docs");
        waitForFolders("Sub");
        selectFolder("Sub");
        click(folderDialog, R.id.folder_list_set_button);
        linkServer.release();
        idleUntil(() -> "S".equals(status()));
        // The saved default folder /Docs/Sub no longer exists on the drive after this.
        FolderTree.delete(new File(root(), "Docs"));

        AlertDialog before = latestAlert();
        tap(button());
        // The tap leads to an error alert. OneDrive shows the unknown-error message, and the other
        // two hosts show the missing-folder message.
        idleUntil(() -> latestAlert() != before);
        assertEquals(activity.getString(R.string.global_error), shadowOf(latestAlert()).getTitle().toString());
        int message = host == Host.ONEDRIVE ? R.string.error_unknown_error : R.string.error_folders_does_not_exist;
        assertEquals(activity.getString(message), shadowOf(latestAlert()).getMessage().toString());
    }
}
