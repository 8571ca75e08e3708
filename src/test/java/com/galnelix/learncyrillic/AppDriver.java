package com.galnelix.learncyrillic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import com.galnelix.learncyrillic.data.DataController;
import com.galnelix.learncyrillic.data.Symbol;
import com.galnelix.learncyrillic.events.BusProvider;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app from MainActivity as a user does, for the tests. */
final class AppDriver {
    private AppDriver() {}

    /**
     * Starts MainActivity as a new process would and waits until its front card shows a letter.
     * Within one test JVM, the static view model factory would keep the first test's Application
     * and the bus the subscribers of earlier launches: both start empty as in a new process.
     */
    static MainActivity launch() {
        return start().get();
    }

    /** As launch, with the controller that takes the activity through its lifecycle. */
    static ActivityController<MainActivity> start() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getField(BusProvider.INSTANCE.getInstance(), "handlersByType")).clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> frontText(controller.get(), R.id.transliteration).length() > 0);
        return controller;
    }

    static DataController data(MainActivity activity) {
        return ViewModelProviders.of(activity).get(DataController.class);
    }

    static List<Symbol> symbols(MainActivity activity) {
        return data(activity).getSymbolsLiveData().getValue();
    }

    /** Lets background threads finish and runs what they posted to the main looper. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets the looper's clock run, for animations and delayed posts. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String frontText(MainActivity activity, int id) {
        TextView view = activity.findViewById(R.id.current_symbol_container).findViewById(id);
        return view == null ? "" : view.getText().toString().trim();
    }

    /** Drags the front card horizontally by dx pixels and lets go. */
    static void drag(MainActivity activity, float dx) {
        View overlay = activity.findViewById(R.id.touch_stealer_overlay);
        float x = overlay.getWidth() / 2f;
        touch(overlay, MotionEvent.ACTION_DOWN, x, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, x + dx, 100);
        touch(overlay, MotionEvent.ACTION_UP, x + dx, 100);
        idleFor(1000);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void menu(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean menuItemVisible(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(itemId).isVisible();
    }

    /** Opens the speed dial and taps its action with the given id. */
    static void speedDial(MainActivity activity, int actionId) {
        SpeedDialView fab = activity.findViewById(R.id.fab);
        fab.getMainFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FabWithLabelView action = fab.findViewById(actionId);
        action.getFab().performClick();
        idleFor(500);
    }
}
