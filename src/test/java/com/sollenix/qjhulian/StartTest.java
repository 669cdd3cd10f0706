/*
 * Launches the app as its launcher would on a first run, agrees to the privacy dialog and checks
 * the login screen's fields. Every visible text of both screens is printed and the rendered login
 * screen is saved as a PNG. The class runs in native graphics mode so that drawing the decor view
 * into a bitmap produces real pixels.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.sollenix.qjhulian.ui.UserLoginActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as README's start command runs it: the launcher of the manifest on a first
 * launch shows the privacy dialog; after "agree", the login screen. Prints the texts on screen and
 * writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void launcherShowsPrivacyDialogThenLoginScreen() throws Exception {
        ActivityController<? extends Activity> app = launch();
        assertTrue(app.get() instanceof UserLoginActivity);
        // The most recent alert dialog at this point is the one the first launch showed.
        AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("== privacy dialog ==\n" + String.join("\n", texts(privacy.getWindow().getDecorView())));
        // The positive button is the agree choice. The login layout is only looked for after this
        // tap.
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> app.get().findViewById(R.id.btn_login) != null);
        Activity activity = app.get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== login screen ==\n" + String.join("\n", texts(screen)));
        assertTrue(activity.findViewById(R.id.et_phone_password) instanceof TextInputEditText);
        assertTrue(activity.findViewById(R.id.et_password) instanceof TextInputEditText);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_password).getVisibility());

        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Collects texts depth-first in drawing order. Any view that is not VISIBLE, whether INVISIBLE
     * or GONE, is skipped together with its whole subtree, and empty texts are left out.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
