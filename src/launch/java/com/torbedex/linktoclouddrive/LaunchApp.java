/*
 * Starts LinkActivity under Robolectric with a VIEW intent carrying the -Dlink URL, or no data
 * when the property is unset. The Dropbox and OneDrive folders, and a DriveServer on a third
 * folder, run inside one temporary folder. After a short idle of the main looper it draws the
 * window, and any dialog still showing, into a single bitmap and saves it as a PNG. The texts and
 * picture descriptions it finds are printed along the way. print walks the view tree, and launch
 * calls it once for the screen and once for the dialog.
 */
package com.torbedex.linktoclouddrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import localdrive.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app as the Android host would, under Robolectric: LinkActivity opened with the link
 * given as -Dlink, if any, and the stand-ins running on folder trees in a temporary folder. Writes
 * a picture of the screen to target/screen.png and prints the texts it shows.
 * mvn -q test -Dtest=LaunchApp [-Dlink=https://example.com/files/report.pdf]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        File drives = Files.createTempDirectory("drives").toFile();
        for (String drive : new String[] {"dropbox", "onedrive"}) {
            new File(drives, drive).mkdirs();
            // These are the same property names AppTest sets, so the launch sees the drives laid
            // out as the tests do.
            System.setProperty(drive + ".root", new File(drives, drive).getPath());
        }
        // 15L << 30 is 16,106,127,360 bytes (15 GiB). The googledrive folder is not created here;
        // it is only handed to the server.
        DriveServer driveServer = new DriveServer(new File(drives, "googledrive"), 15L << 30);
        // Constant.getDriveRootUrl reads this property, so the app's Drive API calls go to this
        // server instead of the default root URL.
        System.setProperty("drive.rootUrl", driveServer.getRootUrl());
        String link = System.getProperty("link");
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class,
                new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).setup().get();
        // Advancing the looper clock by 100 ms runs the tasks the activity posted, including
        // delayed ones, before the screen is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the dialog drawn later must fit
        // within these bounds.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        System.out.println("Screen: " + activity.getTitle());
        print(screen);
        // getLatestDialog can return a dialog that was already dismissed, which is why isShowing
        // is checked as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen. For example, a 480-wide screen with a 400-wide
            // dialog gives an x offset of (480 - 400) / 2 = 40.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("Dialog:");
            print(window);
        }
        // The path is resolved against the working directory, which is the module folder under
        // mvn, so the target folder must exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
        driveServer.stop();
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text but a hint prints the hint in brackets, so empty fields still
        // appear.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view.getContentDescription() != null) {
            System.out.println("  (picture: " + view.getContentDescription().toString().trim() + ")");
        }
        // The instanceof test in the loop condition also stops the loop for leaf views, giving a
        // depth-first walk in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
