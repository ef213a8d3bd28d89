/*
 * Grants the app's runtime permissions, runs the first service start the application recorded
 * while booting, then builds MainActivity through setup and visible and idles the main looper so
 * posted work settles. It then walks the decor view tree to print the visible text and draws the
 * decor into a bitmap the size of its layout, which is written to target/screenshot.png.
 */
package com.prisania.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: boots the app under Robolectric as the launcher does (GatewayApp from the manifest, then
 * MainActivity, with the app's permissions granted), prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        // GatewayApp asked for the service; Robolectric only records the start, so run it.
        Intent service = shadowOf(app).getNextStartedService();
        // Null means nothing asked for a service start during boot, and only the activity is run.
        if (service != null) {
            // startCommand(0, 1) delivers the recorded intent with no flags and start id 1.
            Robolectric.buildService(SMSGatewayService.class, service).create().startCommand(0, 1);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        collect(root, screen);
        System.out.println("=== " + activity.getTitle() + " ===\n" + screen);
        // createBitmap throws on a zero width or height, so this relies on visible() and the idle
        // above having laid out the decor.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder out) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, because its children are
        // never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too; empty text is skipped so no blank lines are
        // printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first with children in index order, so the output follows the view tree rather
            // than on-screen position.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
