package com.galnelix.learncyrillic.exam

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.galnelix.learncyrillic.R
import com.galnelix.learncyrillic.data.DataController
import com.galnelix.learncyrillic.data.Symbol
import com.galnelix.learncyrillic.events.BusProvider
import com.galnelix.learncyrillic.events.Event

// This fragment displays the cyrillic symbol and possible transliterations
class ExamSymbolFragment: Fragment() {
    companion object {
        private val ARG_SYMBOL_ID = "param1"

        /**
         * The id goes into the arguments Bundle so it is restored when the fragment is recreated.
         */
        fun newInstance(symbolId: Long): ExamSymbolFragment {
            val fragment = ExamSymbolFragment()
            val args = Bundle()
            args.putLong(ARG_SYMBOL_ID, symbolId)
            fragment.setArguments(args)
            return fragment
        }
    }

    private var symbolId = 0L
    internal var symbol: Symbol? = null
    internal var correctIndex = 0
    internal var buttonsEnabled = true

    internal val buttons = arrayOfNulls<TextView>(3)
    private val dataController: DataController by lazy { ViewModelProviders.of(activity!!).get(
            DataController::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        arguments?.let {
            // If no arguments were given, symbolId stays 0.
            symbolId = it.getLong(ARG_SYMBOL_ID);
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Get the symbol and return if invalid
        symbol = dataController.getSymbolWithId(symbolId);
        val view = inflater.inflate(R.layout.fragment_exam_symbol, container, false);

        val currentSymbol = symbol
        // Without a symbol, the screen is left and the inflated view is returned with no buttons
        // wired up.
        if (currentSymbol == null) {
            activity?.onBackPressed()
            return view;
        }

        // Show symbol
        view.findViewById<TextView>(R.id.cyrillic_symbol_text_view).apply {
            text = currentSymbol.cyrillic_normal
        }
        view.findViewById<TextView>(R.id.cyrillic_symbol_text_view_caps).apply {
            text = currentSymbol.cyrillic_caps
        }

        buttons[0] = view.findViewById(R.id.option_1);
        buttons[1] = view.findViewById(R.id.option_2);
        buttons[2] = view.findViewById(R.id.option_3);

        // Set button onclick listeners to process resulting actions
        val buttonListener = View.OnClickListener { tappedView ->

            // Ignore further taps once an answer has been given
            if (!buttonsEnabled) return@OnClickListener
            // Cleared before any work, so a second tap during the animations records no second
            // answer and posts no second event.
            buttonsEnabled = false

            // Get the tapped string and check correctness
            val tappedString = (tappedView as TextView).text.toString()
            val isCorrect = tappedString == symbol!!.transliteration

            // Fade out all but the correct button
            buttons.forEachIndexed{index, button ->
                if(index != correctIndex && button != null) button.animate().alpha(0f)
            }

            // In the case of correctness show the 'that's right message', in the case of incorrectness
            // highlight the correct answer and show the 'this was incorrect' message
            if (isCorrect) {
                // Scale is set to zero before the view becomes visible, so it grows from nothing
                // instead of flashing at full size first.
                requireView().findViewById<FrameLayout>(R.id.response_yes).apply {
                    scaleY = 0f
                    scaleX = 0f
                    visibility = View.VISIBLE
                }.animate().scaleX(1f).scaleY(1f).setInterpolator(BounceInterpolator()).apply {
                    duration = 500
                }
            } else {
                buttons[correctIndex]!!.animate().scaleX(2.5f).scaleY(2.5f).setInterpolator(
                    BounceInterpolator()).apply {
                    duration = 500
                }
                // Alpha starts at zero before the view is made visible, so the message fades in
                // rather than appearing at once.
                requireView().findViewById<FrameLayout>(R.id.response_no).apply {
                    alpha = 0f
                    visibility = View.VISIBLE
                }.animate().alpha(1f).apply { duration = 1500 }
            }

            // Update the status of the currently responded exam and record the result for the symbol
            var currentExam = dataController.currentExam
            // With no exam in progress, one is started and fetched again, so the answer is never
            // dropped.
            if (currentExam == null) {
                dataController.startNewExam()
                currentExam = dataController.currentExam
            }

            currentExam!!.addAnswer(isCorrect, tappedString)
            dataController.addExamResultToSymbol(symbol!!, isCorrect)

            // Finally post the answer event after a short delay
            Handler().postDelayed({
                BusProvider.instance.post(Event.ExamAnswerGivenEvent(symbol!!, tappedView.text.toString()))
            }, if (isCorrect) 1000 else 2000);
        }

        buttons[0]!!.setOnClickListener(buttonListener);
        buttons[1]!!.setOnClickListener(buttonListener);
        buttons[2]!!.setOnClickListener(buttonListener);

        // Pick a random position for the correct answer and get two wrong symbols
        correctIndex = (Math.random() * 3).toInt()
        val wrongSymbol1 = dataController.getWrongSymbol(symbol, null)
        val wrongSymbol2 = dataController.getWrongSymbol(symbol, wrongSymbol1)

        // Assign transliterations to buttons based on the previously randomly positioned correct answer
        when (correctIndex) {
            // Each branch puts the real transliteration on the button at correctIndex and the two
            // wrong ones on the others. A missing wrong symbol leaves its button with null text.
            0 -> {
                buttons[0]!!.text = currentSymbol.transliteration
                buttons[1]!!.text = wrongSymbol1?.transliteration
                buttons[2]!!.text = wrongSymbol2?.transliteration
            }
            1 -> {
                buttons[1]!!.text = currentSymbol.transliteration
                buttons[0]!!.text = wrongSymbol1?.transliteration
                buttons[2]!!.text = wrongSymbol2?.transliteration
            }
            2 -> {
                buttons[2]!!.text = currentSymbol.transliteration
                buttons[1]!!.text = wrongSymbol1?.transliteration
                buttons[0]!!.text = wrongSymbol2?.transliteration
            }
        }

        return view;    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);
    }
}
