package com.peldebex.nawaf.yugiohdeckbuilder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Runs the real app under Robolectric; the stand-in server answers the network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher past the visitor screen. */
    protected static MainActivity startMain() {
        return startMainController().get();
    }

    /** Starts the launcher past the visitor screen; its controller can turn (recreate) it. */
    protected static ActivityController<MainActivity> startMainController() {
        // The count is kept in app preferences; three postponements take the launcher past the
        // visitor screen, as the method comment says.
        for (int i = 0; i < 3; i++)
            Utils.AppPreferences.incrementRegisterLater(app());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper, moving the clock on, until the condition holds (background tasks post their results to it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The limit is 20 s of real time. Each round moves the looper clock on by 50 ms and then
        // sleeps 20 ms, so network and image threads get time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // idleFor moves the clock, so delayed posts come due as well as ready ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int itemCount(Activity activity, int recyclerId) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        // -1 means there is no list or no adapter yet. Waits for "== 0" therefore cannot pass
        // before the adapter exists.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Whether the list's first row shows its drawn card with its art: a rebind empties the row until the card is drawn again. */
    protected static boolean firstCardDrawn(RecyclerView list) {
        View art = list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.card_maker_art) : null;
        return art != null && ((ImageView) art).getDrawable() != null;
    }

    protected static void savePng(View view, String name) throws Exception {
        // The view must already be laid out: createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void forgetPicasso() throws Exception {
        // Picasso keeps one static instance bound to the context it was built with. Clearing the
        // private field lets the next test build one for its own application; a rename of that
        // field would make this throw.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
