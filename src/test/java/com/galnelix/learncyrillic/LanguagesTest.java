/*
 * Opens the language list, from the language card or the menu, and checks its rows. It also checks
 * that choosing a row swaps the alphabet, the flag and the letter bar, and that the choice
 * outlasts a relaunch. choose() keeps the current symbol list and waits until the live data holds
 * a different list object, so it returns only after the new alphabet is in place.
 */
package com.galnelix.learncyrillic;

import static com.galnelix.learncyrillic.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galnelix.learncyrillic.data.Symbol;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing a language from the language list. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @Test
    public void theLanguageCardOpensTheListWithBelarusianAsATeaser() {
        MainActivity activity = launch();
        activity.findViewById(R.id.language_selector).performClick();
        idleFor(500);

        RecyclerView list = activity.findViewById(R.id.list);
        // Rows come in this fixed order. Only Belarusian, at index 3, shows the disabled overlay,
        // and every row shows its extra text.
        String[] names = {"Ukrainian", "Macedonian", "Russian", "Belarusian"};
        assertEquals(4, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            View row = row(list, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.disabled_overlay).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.extra_text).getVisibility());
        }
        assertEquals("You have not yet tested your skills in Macedonian",
                ((TextView) row(list, 1).findViewById(R.id.extra_text)).getText().toString());
        assertEquals("Coming soon", ((TextView) row(list, 3).findViewById(R.id.extra_text)).getText().toString());
    }

    @Test
    public void tappingMacedonianLoadsItsLettersAndFlagAndIsKeptForTheNextLaunch() {
        MainActivity activity = launch();
        activity.findViewById(R.id.language_selector).performClick();
        idleFor(500);
        choose(activity, 1);

        // Macedonian has 31 letters, in the list and in the bar alike. The overlay container is
        // emptied once the choice closes the list.
        assertEquals(31, symbols(activity).size());
        assertEquals(31, ((ViewGroup) activity.findViewById(R.id.viewpagerIndicatorBar)).getChildCount());
        assertEquals("the list closes", 0, ((ViewGroup) activity.findViewById(R.id.overlay_fragment_container)).getChildCount());
        ViewGroup bar = activity.findViewById(R.id.viewpagerIndicatorBar);
        assertEquals("ѓ", ((TextView) bar.getChildAt(5).findViewById(R.id.indicator)).getText().toString());
        assertEquals(R.drawable.flag_macedonia, flag(activity));
        MainActivity next = launch();
        // The next launch starts with the stored language code "mkd" and its flag.
        assertEquals("mkd", data(next).getCurrentLanguageLiveData().getValue());
        assertEquals(R.drawable.flag_macedonia, flag(next));
    }

    @Test
    public void eachRowBringsItsWholeAlphabetWithDistinctTransliterations() {
        MainActivity activity = launch();
        // The letter counts and flags follow the row order. The loop runs from the last row to the
        // first, so it ends back on Ukrainian.
        int[] letters = {33, 31, 33, 32};
        int[] flags = {R.drawable.flag_ukraine, R.drawable.flag_macedonia, R.drawable.flag_russia, R.drawable.flag_belarus};
        for (int i = letters.length - 1; i >= 0; i--) {
            menu(activity, R.id.action_change_language);
            idleFor(500);
            choose(activity, i);

            List<Symbol> symbols = symbols(activity);
            assertEquals(letters[i], symbols.size());
            Set<String> transliterations = new HashSet<>();
            for (Symbol symbol : symbols) transliterations.add(symbol.getTransliteration());
            // A set of transliterations the same size as the alphabet means no two letters share
            // one.
            assertEquals(letters[i], transliterations.size());
            assertEquals(flags[i], flag(activity));
            // After every switch the front card shows the first letter of the new list.
            assertEquals(symbols.get(0).getCyrillic_normal(), frontText(activity, R.id.cyrillic));
        }
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Compares by reference, so any newly published list ends the wait, even one equal to the old
     * list.
     */
    private static void choose(MainActivity activity, int position) {
        List<Symbol> before = symbols(activity);
        row(activity.findViewById(R.id.list), position).performClick();
        waitUntil(() -> symbols(activity) != before);
        idleFor(500);
    }

    private static int flag(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.selected_language)).getDrawable()).getCreatedFromResId();
    }
}
