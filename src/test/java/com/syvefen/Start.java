/*
 * Launches MainActivity as the launcher would and waits a fixed number of rounds. It then renders
 * the window's view tree into one ARGB bitmap. If a dialog is showing, it is drawn centred over a
 * dimmed screen, and its texts follow the screen's texts. collectTexts walks each tree depth first
 * in child order, writing one line per non-empty visible text view.
 */
package com.syvefen;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The start (README): runs the app in its host against the replacement service, drives nothing, and
 * writes the first screen it reaches to target/start.png and its texts to target/start.txt. Not a
 * test: surefire runs it only when asked, with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.freshServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.syvefen", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        // Nothing is driven, so there is no condition to wait on. 100 idles of about 10 ms each
        // give pending replies time to land.
        for (int i = 0; i < 100; i++) {
            TestSupport.idle();
        }

        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes draw() produce real pixels. The bitmap takes whatever size
        // layout gave the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 darkens the screen by about half. The translate then centres the
            // dialog; for example, a 1080 wide screen and a 900 wide dialog give an x offset of
            // 90.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            collectTexts(window, texts);
        }

        new File("target").mkdirs();
        OutputStream png = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        PrintWriter txt = new PrintWriter("target/start.txt", "UTF-8");
        txt.print(texts);
        txt.close();
        System.out.println("First screen: target/start.png\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
