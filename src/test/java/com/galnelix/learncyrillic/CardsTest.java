/*
 * Drives MainActivity through the AppDriver helpers as a user would, then checks the front card,
 * the letter bar, stored ratings and the intents the app starts. Each test starts from launch(),
 * which clears the shared view model factory and the bus, while shared preferences written earlier
 * in the same test stay. This is what lets a second launch in one test find the first launch's
 * ratings. Card swipes go through the touch overlay, bar touches through the bar itself, and menu
 * items through the toolbar menu. After each step the looper clock is advanced so that animations
 * and posted work settle before views are read.
 */
package com.galnelix.learncyrillic;

import static com.galnelix.learncyrillic.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.galnelix.learncyrillic.data.ExamGeneratorHelper;
import com.galnelix.learncyrillic.data.Symbol;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The learning cards: start, swipes, letter bar, sort, memory, Rate and About. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void startShowsTheFirstUkrainianCardWithExamplesAndTheLetterBar() {
        // The app opens on Ukrainian, so the front card is the first letter of that alphabet, with
        // its capital, transliteration and pronunciation.
        MainActivity activity = launch();

        assertEquals("А", frontText(activity, R.id.cyrillic_caps));
        assertEquals("а", frontText(activity, R.id.cyrillic));
        assertEquals("a", frontText(activity, R.id.transliteration));
        assertEquals("(ɑ)", frontText(activity, R.id.pronunciation_symbol));
        ViewGroup examples = activity.findViewById(R.id.current_symbol_container).findViewById(R.id.examples_container);
        assertEquals(2, examples.getChildCount());
        TextView word = examples.getChildAt(0).findViewById(R.id.cyrillic);
        assertEquals("мама", word.getText().toString());
        assertEquals("mum", ((TextView) examples.getChildAt(0).findViewById(R.id.english)).getText().toString());
        // The front letter "а" occurs twice in "мама", at positions 1 and 3, so the word carries
        // two bold StyleSpans in the range 0 to 4.
        assertEquals("the letter is in bold", 2, ((Spanned) word.getText()).getSpans(0, 4, StyleSpan.class).length);

        TextView next = activity.findViewById(R.id.next_symbol_container).findViewById(R.id.cyrillic);
        assertEquals("б", next.getText().toString().trim());
        ViewGroup bar = activity.findViewById(R.id.viewpagerIndicatorBar);
        // The bar has one child per Ukrainian letter: 33 children, with the last letter at index
        // 32.
        assertEquals(33, bar.getChildCount());
        assertEquals("я", ((TextView) bar.getChildAt(32).findViewById(R.id.indicator)).getText().toString());
        ImageView flag = activity.findViewById(R.id.selected_language);
        assertEquals(R.drawable.flag_ukraine, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipesPastThresholdRateTheLetterAndShortDragsDoNot() {
        MainActivity activity = launch();
        int width = activity.findViewById(R.id.touch_stealer_overlay).getWidth();
        List<Symbol> symbols = symbols(activity);

        // Half the overlay width passes the swipe threshold. A drag to the right stores the YES
        // rating under the letter's key, moves on to "б" and marks bar item 0 with the yes thumb.
        drag(activity, width * 0.5f);
        assertEquals(Constants.INSTANCE.getCONFIDENCE_LEVEL_YES(), storedConfidence("а"));
        assertEquals("б", frontText(activity, R.id.cyrillic));
        assertEquals(R.drawable.letter_thumb_yes, barBackground(activity, 0));

        drag(activity, -width * 0.5f);
        assertEquals(Constants.INSTANCE.getCONFIDENCE_LEVEL_NO(), storedConfidence("б"));
        // The rating reaches both the stored preference and the Symbol object in the live list.
        assertEquals(Constants.INSTANCE.getCONFIDENCE_LEVEL_NO(), symbols.get(1).getConfidenceLevel());
        assertEquals("в", frontText(activity, R.id.cyrillic));

        // A quarter of the width stays under the threshold in both directions.
        drag(activity, width * 0.25f);
        drag(activity, -width * 0.25f);
        // -1 is storedConfidence's default, so no rating was written. The card stays on "в" and
        // its translation returns to zero.
        assertEquals(-1, storedConfidence("в"));
        assertEquals("в", frontText(activity, R.id.cyrillic));
        assertEquals(0f, activity.findViewById(R.id.current_symbol_container).getTranslationX(), 0.01f);

        // Pressing and releasing bar item 32 brings up the last letter. A swipe past it then wraps
        // around to index 0.
        touchBar(activity, 32, MotionEvent.ACTION_DOWN);
        touchBar(activity, 32, MotionEvent.ACTION_UP);
        drag(activity, width * 0.5f);
        assertEquals("after the last letter comes the first", "а", frontText(activity, R.id.cyrillic));
    }

    @Test
    public void pressingTheBarShowsTheThumbAndReleasingBringsThatLetter() {
        MainActivity activity = launch();
        TextView thumb = activity.findViewById(R.id.known_bar_thumb);

        // Holding index 30 previews that letter in the thumb as a capital and hides the speed dial
        // while the finger is down.
        touchBar(activity, 30, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertEquals("Ь", thumb.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab).getVisibility());

        touchBar(activity, 30, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, thumb.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        // Releasing on the bar loads the letter and the one after it, index 31, as the next card.
        assertEquals("ь", frontText(activity, R.id.cyrillic));
        View pronunciation = activity.findViewById(R.id.current_symbol_container).findViewById(R.id.pronunciation_symbol);
        assertEquals("an empty pronunciation hides its line", View.GONE, pronunciation.getVisibility());
        assertEquals("ю", ((TextView) activity.findViewById(R.id.next_symbol_container).findViewById(R.id.cyrillic)).getText().toString().trim());

        touchBar(activity, 5, MotionEvent.ACTION_DOWN);
        ViewGroup bar = activity.findViewById(R.id.viewpagerIndicatorBar);
        // The release lands above the bar, at y = -height, so the preview closes while the front
        // card stays on "ь".
        touch(bar, MotionEvent.ACTION_UP, bar.getChildAt(5).getLeft(), -bar.getHeight());
        assertEquals("releasing off the bar ends the preview", View.GONE, thumb.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals("ь", frontText(activity, R.id.cyrillic));
    }

    @Test
    public void sortSwitchesToDifficultyOrderAndBack() {
        MainActivity activity = launch();

        menu(activity, R.id.action_sort);
        assertEquals("Sorting by difficulty", ShadowToast.getTextOfLatestToast());
        List<Symbol> sorted = symbols(activity);
        // Each adjacent pair must be non-increasing in difficulty, so the hardest letter comes
        // first and also heads the card and the bar.
        for (int i = 1; i < sorted.size(); i++) {
            assertTrue(ExamGeneratorHelper.INSTANCE.getSymbolDifficulty(sorted.get(i - 1))
                    >= ExamGeneratorHelper.INSTANCE.getSymbolDifficulty(sorted.get(i)));
        }
        assertEquals(sorted.get(0).getCyrillic_normal(), frontText(activity, R.id.cyrillic));
        ViewGroup bar = activity.findViewById(R.id.viewpagerIndicatorBar);
        assertEquals(sorted.get(0).getCyrillic_normal(), ((TextView) bar.getChildAt(0).findViewById(R.id.indicator)).getText().toString());

        // The same menu item toggles the order, so a second press restores alphabetical order
        // starting at "а".
        menu(activity, R.id.action_sort);
        assertEquals("Sorting alphabetically", ShadowToast.getTextOfLatestToast());
        assertEquals("а", frontText(activity, R.id.cyrillic));
    }

    @Test
    public void aSecondLaunchKeepsRatingsAndTheHintsEnd() {
        MainActivity first = launch();
        // The first launch shows the usage hint, and one accepted swipe then stores a rating.
        assertTrue("the usage hint moves the card", hintMovesTheCard(first));
        drag(first, first.findViewById(R.id.touch_stealer_overlay).getWidth() * 0.5f);

        // The second launch reads what the first one stored: the language, the rating of index 0
        // and its bar thumb. It also reads that the hint has been used up.
        MainActivity second = launch();
        assertEquals("ukr", data(second).getCurrentLanguageLiveData().getValue());
        assertEquals(Constants.INSTANCE.getCONFIDENCE_LEVEL_YES(), symbols(second).get(0).getConfidenceLevel());
        assertEquals(R.drawable.letter_thumb_yes, barBackground(second, 0));
        assertFalse("no hint after the first swipe", hintMovesTheCard(second));
    }

    @Test
    public void rateOpensTheStorePageAndRemembersIt() {
        MainActivity activity = launch();
        menu(activity, R.id.action_rate);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.galnelix.learncyrillic", intent.getDataString());
        // Choosing Rate also sets the already-rated flag in the default preferences, read here
        // with false as the default.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Constants.INSTANCE.getALREADY_RATED_KEY(), false));
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        MainActivity activity = launch();
        menu(activity, R.id.action_settings);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The About screen is built from the captured intent, so its version line is the
        // R.string.version text filled with the package's versionName.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    /**
     * Reports whether the card's animator starts any animation within 7 s of looper time, which is
     * how the usage hint is detected.
     */
    private static boolean hintMovesTheCard(MainActivity activity) {
        AtomicBoolean moved = new AtomicBoolean();
        // This listener is installed after launch, so it only sees animations that start from here
        // on.
        activity.findViewById(R.id.current_symbol_container).animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                moved.set(true);
            }
        });
        idleFor(7000);
        return moved.get();
    }

    /**
     * Reads the rating the app stores for a Ukrainian letter. Returns -1 when no value is stored.
     */
    private static int storedConfidence(String letter) {
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .getInt("CONFIDENCE_KEY_PREFIX_ukr" + letter, -1);
    }

    /**
     * Returns the resource id that the indicator's background drawable was created from, as
     * recorded by Robolectric's shadow.
     */
    private static int barBackground(MainActivity activity, int index) {
        ViewGroup bar = activity.findViewById(R.id.viewpagerIndicatorBar);
        return shadowOf(bar.getChildAt(index).findViewById(R.id.indicator).getBackground()).getCreatedFromResId();
    }

    /**
     * Sends the event to the bar itself, at the chosen child's horizontal centre and the bar's
     * vertical middle in bar coordinates. It then idles 500 ms for the thumb animation.
     */
    private static void touchBar(MainActivity activity, int index, int action) {
        ViewGroup bar = activity.findViewById(R.id.viewpagerIndicatorBar);
        View child = bar.getChildAt(index);
        touch(bar, action, child.getLeft() + child.getWidth() / 2f, bar.getHeight() / 2f);
        idleFor(500);
    }
}
