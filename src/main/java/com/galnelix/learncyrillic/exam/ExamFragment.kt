/*
 * Runs an exam one symbol at a time, using the exam held by the activity's DataController. For
 * each index it swaps a symbol child fragment into the container, and once the exam is at its end
 * it shows a result child fragment instead. The index moves on only when the exam's answer count
 * is greater than its current index. That check runs both in the bus answer handler and in
 * onResume, because the fragment listens to the bus only while resumed. On pause it unregisters
 * and saves the exam, and on the result's continue event it saves and goes back.
 */
package com.galnelix.learncyrillic.exam

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.galnelix.learncyrillic.Constants
import com.galnelix.learncyrillic.R
import com.galnelix.learncyrillic.data.DataController
import com.galnelix.learncyrillic.data.Exam
import com.galnelix.learncyrillic.data.ExamPercistenceUtils
import com.galnelix.learncyrillic.events.BusProvider
import com.galnelix.learncyrillic.events.Event
import com.squareup.otto.Subscribe

class ExamFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment and ExamResultFragment read the same DataController
     * and the same currentExam.
     */
    private val dataController: DataController by lazy {
        ViewModelProviders.of(activity!!).get(DataController::class.java)
    }

    private var exam: Exam? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_exam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        exam = dataController.currentExam
        // If there's no exam object, return gracefully
        if (exam == null) {
            // Leaves the screen without drawing, because every later use of exam dereferences it
            // with !!.
            activity?.onBackPressed()
            return
        }

        // Set progress
        val progressBar: ProgressBar = requireView().findViewById(R.id.progressBar)
        // The maximum is the symbol count, which matches the 1-based progress set in
        // showCurrentSymbol.
        progressBar.max = exam!!.symbols!!.size

        // Prepare to show first symbol
        showCurrentSymbol()

        // Close exam
        val closeImageView: ImageView = requireView().findViewById(R.id.close_button_exam)
        closeImageView.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so an answer given just before a pause moves on here.
        BusProvider.instance.register(this)
        if (exam != null && exam!!.answers > exam!!.currentIndex) showNextSymbol()
    }

    override fun onPause() {
        super.onPause()
        // After unregistering, answer events posted while paused are not delivered here, and
        // onResume catches up instead.
        BusProvider.instance.unregister(this)
        saveExam()
    }

    /**
     * Saves exam
     */
    private fun saveExam() {
        if (exam == null) return
        // Daily exams are never saved here. Non-daily exams are saved with true on each call, and
        // also with false once the exam is at its end.
        if (!exam!!.isDailyExam) {
            ExamPercistenceUtils.saveTest(context!!, exam!!, true)
            if (exam!!.isAtEnd) {
                ExamPercistenceUtils.saveTest(context!!, exam!!, false)
            }
        }
    }

    /**
     * Advances to next symbol
     */
    private fun showNextSymbol() {
        // The index is advanced before the redraw, so showCurrentSymbol checks isAtEnd and picks
        // the symbol against the updated index.
        exam!!.advanceCurrentIndex()
        showCurrentSymbol()
    }

    /**
     * Shows current symbol with title
     */
    private fun showCurrentSymbol() {
        if (exam!!.isAtEnd) {
            // On the end. Stop.
            val pref = PreferenceManager.getDefaultSharedPreferences(context).edit()
            // Both keys get the current language value as a suffix, so each language keeps its own
            // counts, and apply writes them asynchronously.
            pref.putInt(Constants.PREFERENCES_KEY_CORRECT_ANSWERS + dataController.currentLanguageLiveData.value, exam!!.correctAnswers)
            pref.putInt(Constants.PREFERENCES_KEY_ANSWERS + dataController.currentLanguageLiveData.value, exam!!.answers)
            pref.apply()

            childFragmentManager.beginTransaction()
                .replace(
                    R.id.result_container,
                    ExamResultFragment.newInstance()
                )
                .commit()
            // The result container is shown only here, after its child fragment has been placed.
            requireView().findViewById<FrameLayout>(R.id.result_container).visibility = View.VISIBLE
            return
        }

        // Put symbol fragment to focus
        childFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                ExamSymbolFragment.newInstance(exam!!.currentSymbol.id)
            ).commit()

        // Paging information
        requireView().findViewById<TextView>(R.id.pagerIndicator).text = "${exam!!.currentIndex + 1}/${exam!!.symbols!!.size}"

        // Progressbar
        val progressBar: ProgressBar = requireView().findViewById(R.id.progressBar)
        // Progress is the 1-based position, so at index 0 of 10 symbols the bar shows 1 of 10 and
        // the pager reads 1/10.
        progressBar.progress = exam!!.currentIndex + 1
    }

    // EVENTS

    /**
     * On Exam answer given
     */
    @Subscribe
    fun onExamAnswerGivenEvent(event: Event.ExamAnswerGivenEvent) {
        // The answer itself is not read here. This only advances and redraws, unless onResume did.
        if (exam!!.answers > exam!!.currentIndex) showNextSymbol()
    }

    /**
     * On Exam result continue
     */
    @Subscribe
    fun onExamResultContinueEvent(event: Event.ExamResultContinueEvent) {
        // Saves before leaving, and onPause also calls saveExam when the fragment pauses.
        saveExam()
        activity?.onBackPressed()
    }
}
