/*
 * Runs whole tests of the alphabet through the speed dial and the answer options. It checks the
 * question counter, the counts in DataController's current Exam, saving and loading with
 * ExamPercistenceUtils, and how a finished result comes back. asked() maps the letter on screen
 * back to its Symbol by cyrillic_normal. answer() picks an option by comparing its text with that
 * symbol's transliteration, then idles 1100 ms after a right answer or 2100 ms after a wrong one
 * so that the next question is showing.
 */
package com.galnelix.learncyrillic;

import static com.galnelix.learncyrillic.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galnelix.learncyrillic.data.Exam;
import com.galnelix.learncyrillic.data.ExamGeneratorHelper;
import com.galnelix.learncyrillic.data.ExamPercistenceUtils;
import com.galnelix.learncyrillic.data.Symbol;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Tests of the alphabet: new, answered, left, continued, finished and reopened. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    @Test
    public void aNewTestAsksEachLetterByPriorityWithOneRightOptionOfThreeAndCountsAnswers() {
        MainActivity activity = launch();
        // Each letter used in the exam is asked priority + 1 times, so a letter of priority 2 adds
        // three questions to the total in the counter.
        int expected = 0;
        for (Symbol symbol : symbols(activity)) {
            if (symbol.isUsedInExam()) expected += ExamGeneratorHelper.INSTANCE.getSymbolPriority(symbol) + 1;
        }
        speedDial(activity, R.id.fab_new_test);
        assertEquals("1/" + expected, text(activity, R.id.pagerIndicator));

        Symbol asked = asked(activity);
        int right = 0;
        // Of the three options, exactly one must match the asked letter's transliteration.
        for (int id : new int[] {R.id.option_1, R.id.option_2, R.id.option_3}) {
            if (text(activity, id).equals(asked.getTransliteration())) right++;
        }
        assertEquals(1, right);

        answer(activity, true);
        assertEquals("2/" + expected, text(activity, R.id.pagerIndicator));
        Symbol second = asked(activity);
        answer(activity, false);
        assertEquals("3/" + expected, text(activity, R.id.pagerIndicator));
        Exam exam = data(activity).getCurrentExam();
        assertEquals(2, exam.getAnswers());
        assertEquals(1, exam.getCorrectAnswers());
        // After one right and one wrong answer the exam counts 2 answers with 1 correct. The
        // second letter's newest history entry is the wrong answer.
        assertEquals(Boolean.FALSE, second.getLastExamResults().getFirst());
    }

    @Test
    public void anAnswerGivenJustBeforeLeavingTheAppMovesOnOnceOnReturn() {
        ActivityController<MainActivity> app = start();
        MainActivity activity = app.get();
        speedDial(activity, R.id.fab_new_test);
        int total = data(activity).getCurrentExam().getSymbols().size();

        // Option 1 may be right or wrong, so the 2100 ms idle covers the longer wait. The test
        // checks that the answer given before stop advances the counter exactly once after
        // restart.
        activity.findViewById(R.id.option_1).performClick();
        app.pause().stop();
        idleFor(2100);
        app.restart().resume();
        idleFor(500);
        assertEquals("2/" + total, text(activity, R.id.pagerIndicator));

        activity.findViewById(R.id.option_1).performClick();
        // A pause without stop must also advance only once, to question 3, with 2 answers counted.
        app.pause().resume();
        idleFor(2100);
        assertEquals("3/" + total, text(activity, R.id.pagerIndicator));
        assertEquals(2, data(activity).getCurrentExam().getAnswers());
    }

    @Test
    public void aSavedTestIsNeverReadHalfWritten() {
        MainActivity activity = launch();
        speedDial(activity, R.id.fab_new_test);
        Exam exam = data(activity).getCurrentExam();
        ExamPercistenceUtils.INSTANCE.saveTest(activity, exam, true);
        // waitUntil lets other threads finish, so this waits for the first save to become
        // loadable. After that, each load right after a new save must still find a whole test.
        waitUntil(() -> ExamPercistenceUtils.INSTANCE.loadTest(activity, true, "ukr") != null);
        for (int i = 0; i < 100; i++) {
            ExamPercistenceUtils.INSTANCE.saveTest(activity, exam, true);
            assertNotNull("load " + i, ExamPercistenceUtils.INSTANCE.loadTest(activity, true, "ukr"));
        }
    }

    @Test
    public void leavingSavesTheTestAndContinueResumesItAfterARestart() {
        MainActivity first = launch();
        speedDial(first, R.id.fab_new_test);
        Symbol wrong = asked(first);
        answer(first, false);
        answer(first, true);
        int total = data(first).getCurrentExam().getSymbols().size();
        // One wrong and one right answer, then closing, leaves a saved test that the speed dial
        // offers as "Continue (2/total)".
        first.findViewById(R.id.close_button_exam).performClick();
        waitUntil(() -> continueItem(first) != null);
        assertEquals("Continue (2/" + total + ")", continueItem(first).getLabel(first));

        MainActivity activity = launch();
        waitUntil(() -> continueItem(activity) != null);
        // After a relaunch the wrong answer is back in the letter's history. Continuing resumes at
        // question 3 with 2 answers.
        Symbol reloaded = symbols(activity).get(symbols(activity).indexOf(wrong));
        assertEquals("the answer is in the letter's history", Boolean.FALSE, reloaded.getLastExamResults().getFirst());
        speedDial(activity, R.id.fab_continue_test);
        assertEquals("3/" + total, text(activity, R.id.pagerIndicator));
        assertEquals(2, data(activity).getCurrentExam().getAnswers());
    }

    @Test
    public void finishingShowsTheResultThatTheLanguageListAndLastTestShowAgain() {
        MainActivity activity = launch();
        assertFalse(menuItemVisible(activity, R.id.action_last_test));
        speedDial(activity, R.id.fab_new_test);
        int total = data(activity).getCurrentExam().getSymbols().size();
        int correct = 0;
        for (int i = 0; i < total; i++) {
            // Every fourth answer, starting at index 0, is wrong. With 20 questions, for example,
            // indices 0, 4, 8, 12 and 16 are wrong, so 15 are right and the result is 75%.
            boolean right = i % 4 != 0;
            answer(activity, right);
            if (right) correct++;
        }
        // The screen percentage is checked against 100 × correct / total rounded to the nearest
        // whole number.
        String percent = Math.round(100.0 * correct / total) + "%";
        assertEquals("You've got " + correct + " of " + total + " correct answers", text(activity, R.id.result_text));
        assertEquals(percent, text(activity, R.id.result_percentage_text));
        activity.findViewById(R.id.share_button).performClick();
        assertEquals("Share function coming soon", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.close_button).performClick();
        waitUntil(() -> menuItemVisible(activity, R.id.action_last_test));
        // Once the result is closed, Last test appears in the menu and the finished test is no
        // longer offered to continue.
        assertNull("a finished test is not offered to continue", continueItem(activity));
        activity.findViewById(R.id.language_selector).performClick();
        idleFor(500);
        RecyclerView list = activity.findViewById(R.id.list);
        // Row 0 of the language list is Ukrainian, the language tested here, and it shows the same
        // percentage.
        assertEquals("Your latest test score: " + percent, ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.extra_text)).getText().toString());
        activity.onBackPressed();
        idleFor(500);

        menu(activity, R.id.action_last_test);
        idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_container).getVisibility());
        assertEquals(percent, text(activity, R.id.result_percentage_text));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Throws when the shown letter matches no symbol's cyrillic_normal.
     */
    private static Symbol asked(MainActivity activity) {
        String letter = text(activity, R.id.cyrillic_symbol_text_view);
        for (Symbol symbol : symbols(activity)) {
            if (letter.equals(symbol.getCyrillic_normal())) return symbol;
        }
        throw new AssertionError("no letter " + letter);
    }

    /** Taps the right option, or a wrong one, and waits for the next question. */
    private static void answer(MainActivity activity, boolean right) {
        String transliteration = asked(activity).getTransliteration();
        for (int id : new int[] {R.id.option_1, R.id.option_2, R.id.option_3}) {
            // Takes the first option whose match with the transliteration equals the wanted
            // outcome, then checks that the yes or no response is showing.
            if (text(activity, id).equals(transliteration) == right) {
                activity.findViewById(id).performClick();
                int response = right ? R.id.response_yes : R.id.response_no;
                assertEquals(View.VISIBLE, activity.findViewById(response).getVisibility());
                idleFor(right ? 1100 : 2100);
                return;
            }
        }
    }

    /**
     * Returns null while the speed dial has no continue item.
     */
    private static SpeedDialActionItem continueItem(MainActivity activity) {
        for (SpeedDialActionItem item : ((SpeedDialView) activity.findViewById(R.id.fab)).getActionItems()) {
            if (item.getId() == R.id.fab_continue_test) return item;
        }
        return null;
    }
}
