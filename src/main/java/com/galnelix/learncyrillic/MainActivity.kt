/*
 * Runs the main practice screen, where the user swipes a Cyrillic symbol card right to mark it
 * known or left to mark it not known, then sees the next symbol. Symbol lists, the chosen language
 * and the sort order arrive from the activity's DataController LiveData. They rebuild the front
 * card, the card waiting behind it and a row of per-symbol indicators. The touch overlay moves and
 * rotates the front card while a finger drags it; on release past the threshold it stores a
 * confidence level and calls showNextSymbol, which animates the cards and then swaps their
 * fragments through inflateNextSymbolFragments. A background thread loads saved exams for the
 * chosen language, which set the speed dial's continue item and the last-test menu entry; an
 * event-bus registration held between onResume and onPause repeats that load after each exam save.
 * A tutorial animation repeats until the first committed swipe clears its preference flag.
 */
package com.galnelix.learncyrillic

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnticipateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.galnelix.learncyrillic.data.DataController
import com.galnelix.learncyrillic.data.Exam
import com.galnelix.learncyrillic.data.ExamPercistenceUtils
import com.galnelix.learncyrillic.data.Symbol
import com.galnelix.learncyrillic.data.countries.LanguageConfiguration
import com.galnelix.learncyrillic.events.BusProvider
import com.galnelix.learncyrillic.events.Event
import com.galnelix.learncyrillic.exam.ExamFragment
import com.galnelix.learncyrillic.utils.UIUtils
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.squareup.otto.Subscribe

/**
 * Class that manages swipe gestures
 */
class MainActivity : AppCompatActivity() {

    /**
     * Variables defining "physical" metrics
     */
    private val nextFragmentOffsetY: Float by lazy { UIUtils.convertDPtoPixel(this, NEXT_FRAGMENT_OFFSET) }
    /**
     * Set once in onCreate to 30% of the screen width in pixels; on a 1080 px wide screen that is
     * 324. A horizontal drag longer than this in either direction commits the swipe. It is also
     * the divisor that turns shorter drags into rotation and label size.
     */
    private var dragActionXTreshold: Int = 0

    /**
     * Assigned in onCreate before any listener can fire, which the non-null assertions in the
     * speed-dial listener depend on.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Local objects holding properties of state and screen drawing
     */
    private var dragging: Boolean = false
    /**
     * The symbol on the front card. Its index in the current symbol list decides which symbol
     * comes next and which indicator is highlighted. It stays null until fillData receives a
     * non-empty list, and a swipe stores nothing while it is null.
     */
    private var currentSymbolInFront: Symbol? = null
    /**
     * Preview bubble shown above the indicator bar while a finger is on it; cached here for the
     * bar's touch listener.
     */
    private var knownBarThumb: TextView? = null
    /**
     * Unfinished saved exam for the current language, or null. It is written on the worker thread
     * in refreshOngoingExams and read on the UI thread by refreshOngoingExamVisual and by the
     * continue action.
     */
    private var ongoingExam: Exam? = null
    /**
     * Finished saved exam for the current language, or null; it decides whether the last-test menu
     * entry is shown and what it opens.
     */
    private var lastCompletedExam: Exam? = null
    /**
     * The continue action currently on the speed dial, kept so it can be removed before a new one
     * with an updated label is added.
     */
    private var continueItem: SpeedDialActionItem? = null
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, which is why the sort
     * observer and the exam loader check it before use.
     */
    private var sortMenuItem : MenuItem? = null
    private var lastTestMenu : MenuItem? = null
    /**
     * Both lists are filled in the symbol-list order, one entry per symbol, so position i matches
     * index i of the symbol list used by updateViewPagerIndicatorSelected.
     */
    private val viewpagerIndicatorBarTextViews = ArrayList<TextView>()
    private val viewpagerIndicatorBarContainer = ArrayList<ConstraintLayout>()
    /**
     * Obtained lazily from the activity's ViewModel provider, so the same controller and its
     * LiveData survive configuration changes of this activity.
     */
    private val dataController by lazy { ViewModelProviders.of(this)[DataController::class.java] }
    /**
     * Read from the activity-private preferences on first access and cached for this instance.
     * Later writes by showNextSymbol do not change this value, so playUsageHint reads the
     * preference again each time instead of using it.
     */
    private val shouldTutorialPlay by lazy {
        getPreferences(MODE_PRIVATE).getBoolean(
            SHOULD_TUTORIAL_PLAY_KEY, true
        )
    }

    /**
     * Method that draws the initial UI and request the related data from ViewModel
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Analytics is set up before the speed-dial listener that logs through it is installed
        // below.
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The drag threshold is based on the full display width in pixels times the 0.3 fraction,
        // so the same physical share of the screen commits a swipe on any device.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        dragActionXTreshold =
            (displayMetrics.widthPixels.toFloat() * DRAG_ACTION_X_THRESHOLD_PERCENTAGE).toInt()

        // A boolean resource decides the orientation lock, so resource qualifiers can turn it on
        // for some configurations only.
        if (resources.getBoolean(R.bool.lock_to_portrait)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main)

        // Initialize FAB
        findViewById<SpeedDialView>(R.id.fab).addActionItem(
            SpeedDialActionItem.Builder(
                R.id.fab_new_test, R.drawable.ic_action_test
            )
                .setLabel("New")
                .setFabBackgroundColor(ResourcesCompat.getColor(resources, R.color.background, theme))
                .create()
        )
        // One listener handles both speed-dial actions. Each opens an ExamFragment in the overlay
        // container on the back stack and logs a SELECT_CONTENT analytics event; they differ only
        // in how the controller's exam is chosen.
        findViewById<SpeedDialView>(R.id.fab).setOnActionSelectedListener { speedDialActionItem ->
            when {
                // To start an overlay fragment.
                speedDialActionItem.id == R.id.fab_new_test -> {
                    // The controller gets a fresh exam before the fragment transaction is
                    // committed.
                    dataController.startNewExam()
                    supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.overlay_fragment_container, ExamFragment()
                        ).addToBackStack("exam_fragment").commit()
                    // Analytics payload: item id, name and content type identify the start-test
                    // action.
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "test_start")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Start Test")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "test")
                    firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
                }
                // ongoingExam can be cleared by a background reload after the continue item was
                // added, so a new exam is started when it is null.
                speedDialActionItem.id == R.id.fab_continue_test -> {
                    if (ongoingExam != null) {
                        dataController.currentExam = ongoingExam!!
                    } else {
                        dataController.startNewExam()
                    }
                    supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.overlay_fragment_container, ExamFragment()
                        ).addToBackStack("exam_fragment").commit()
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "test_continue")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Continue Test")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "test")
                    firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
                }
                else -> {
                }
            }
            false
        }

        // Cached once here, because the indicator-bar listener uses it on every touch event.
        knownBarThumb = findViewById<TextView>(R.id.known_bar_thumb)

        // To start a language selection overlay fragment.
        findViewById<CardView>(R.id.language_selector).setOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.overlay_fragment_container, LanguageSelectFragment()
                ).addToBackStack("language_select")
                .commit()
        }

        // A transparent overlay receives every touch on the card area and turns it into drag,
        // rotation and label feedback. Returning true for each event keeps MOVE and UP events
        // coming to this listener.
        findViewById<View>(R.id.touch_stealer_overlay).setOnTouchListener(object : View.OnTouchListener {
            // Starting X of the current drag in screen coordinates. Raw coordinates stay steady
            // while the card underneath moves. The value -1 is only a placeholder until the first
            // ACTION_DOWN.
            private var startDragX = -1f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startDragX = event.rawX
                    dragging = true
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    // The front card follows the finger by the horizontal distance from where the
                    // drag began.
                    val currentSymbolContainer = findViewById<FrameLayout>(R.id.current_symbol_container)
                    currentSymbolContainer.translationX = event.rawX - startDragX
                    val translationX = event.rawX - startDragX
                    // Past the threshold the rotation is capped at ±15° and only the label for
                    // that side is fully visible. Inside it, rotation, label opacity and label
                    // scale all grow in proportion to the drag.
                    val rotation : Float = when {
                        translationX > dragActionXTreshold -> {
                            // Max rotation if over treshold
                            findViewById<TextView>(R.id.labelNo).alpha = 0f
                            findViewById<TextView>(R.id.labelNo).scaleX = 0f
                            findViewById<TextView>(R.id.labelNo).scaleY = 0f
                            findViewById<TextView>(R.id.labelYes).alpha = 1f
                            findViewById<TextView>(R.id.labelYes).scaleX = 1f
                            findViewById<TextView>(R.id.labelYes).scaleY = 1f
                            15f
                        }
                        -translationX > dragActionXTreshold -> {
                            // Max rotation if over treshold
                            findViewById<TextView>(R.id.labelNo).alpha = 1f
                            findViewById<TextView>(R.id.labelNo).scaleX = 1f
                            findViewById<TextView>(R.id.labelNo).scaleY = 1f
                            findViewById<TextView>(R.id.labelYes).alpha = 0f
                            findViewById<TextView>(R.id.labelYes).scaleX = 0f
                            findViewById<TextView>(R.id.labelYes).scaleY = 0f
                            -15f
                        }
                        else -> {
                            // Worked example: with a 324 px threshold, a 162 px drag to the right
                            // gives 15 × 0.5 = 7.5° and shows the Yes label at half opacity and
                            // half scale, while the No label stays hidden.
                            val proportionalRotation = 15 * (translationX / dragActionXTreshold)
                            val toRight = (translationX > 0)
                            val usedPixelTranslation = if (toRight) {
                                translationX
                            } else {
                                -translationX
                            }
                            // Only the label on the side the card is moving toward is shown; the
                            // other is kept at zero so a change of direction does not leave both
                            // visible.
                            if (toRight) {
                                findViewById<TextView>(R.id.labelYes).alpha = usedPixelTranslation / dragActionXTreshold
                                findViewById<TextView>(R.id.labelYes).scaleX = usedPixelTranslation / dragActionXTreshold
                                findViewById<TextView>(R.id.labelYes).scaleY = usedPixelTranslation / dragActionXTreshold
                                findViewById<TextView>(R.id.labelNo).alpha = 0f
                                findViewById<TextView>(R.id.labelNo).scaleX = 0f
                                findViewById<TextView>(R.id.labelNo).scaleY = 0f
                            } else {
                                findViewById<TextView>(R.id.labelNo).alpha = usedPixelTranslation / dragActionXTreshold
                                findViewById<TextView>(R.id.labelNo).scaleX = usedPixelTranslation / dragActionXTreshold
                                findViewById<TextView>(R.id.labelNo).scaleY = usedPixelTranslation / dragActionXTreshold
                                findViewById<TextView>(R.id.labelYes).alpha = 0f
                                findViewById<TextView>(R.id.labelYes).scaleX = 0f
                                findViewById<TextView>(R.id.labelYes).scaleY = 0f
                            }
                            proportionalRotation
                        }
                    }
                    // Rotation is applied after the labels, using whichever of the three cases
                    // matched.
                    findViewById<FrameLayout>(R.id.current_symbol_container).rotation = rotation

                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    // On release the card's translationX is left as it is, because showNextSymbol
                    // reads its sign to choose the fly-out direction.
                    dragging =false
                    // A cancelled drag springs back like a short one.
                    val translationX = if (event.action == MotionEvent.ACTION_CANCEL) 0f else event.rawX - startDragX
                    // The same threshold as the drag feedback decides the outcome, so a card that
                    // showed a fully visible label on release always commits.
                    if (translationX > dragActionXTreshold) {
                        // Swiped right: symbol is known
                        if (currentSymbolInFront != null) {
                            // Stores YES for the front symbol; the indicator for that symbol
                            // recolours through its LiveData observer.
                            dataController.storeLetterConfidence(currentSymbolInFront!!, Constants.CONFIDENCE_LEVEL_YES)
                            showNextSymbol()
                        }
                    } else if (-translationX > dragActionXTreshold) {
                        // Swiped left: symbol is not known
                        if (currentSymbolInFront != null) {
                            // Stores NO for the front symbol before advancing.
                            dataController.storeLetterConfidence(currentSymbolInFront!!, Constants.CONFIDENCE_LEVEL_NO)
                            showNextSymbol()
                        }
                    } else {
                        // Reset otherwise
                        findViewById<FrameLayout>(R.id.current_symbol_container).animate().translationX(0f)
                        findViewById<FrameLayout>(R.id.current_symbol_container).animate().rotation(0f)
                        findViewById<TextView>(R.id.labelNo).animate().alpha(0f)
                        findViewById<TextView>(R.id.labelYes).animate().alpha(0f)
                    }
                }
                // The overlay consumes every event, so views beneath it never receive these
                // touches.
                return true
            }
        })

        // Sets the next card's pivot to its centre once layout has given it a size, so the 0.7
        // resting scale and the grow animation centre on the middle. Width and height are zero
        // before layout, which is why this waits for the first layout pass.
        val nextSymbolContainer = findViewById<FrameLayout>(R.id.next_symbol_container)
        nextSymbolContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so this runs only once; a 600 × 800 px
                // container gets pivot (300, 400).
                findViewById<FrameLayout>(R.id.next_symbol_container).viewTreeObserver.removeOnGlobalLayoutListener(this)
                val w = findViewById<FrameLayout>(R.id.next_symbol_container).width
                val h = findViewById<FrameLayout>(R.id.next_symbol_container).height
                findViewById<FrameLayout>(R.id.next_symbol_container).pivotX = (w / 2).toFloat()
                findViewById<FrameLayout>(R.id.next_symbol_container).pivotY = (h / 2).toFloat()
            }
        })

        //Set the toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Each new symbol list resets the front card to the first symbol and rebuilds the
        // indicator bar; a null emission changes nothing.
        dataController.symbolsLiveData.observe(this, Observer { symbols ->
            if (symbols == null) {
                return@Observer
            }
            fillData(symbols)
            inflateViewPagerIndicatorBar(symbols)
        })

        // On a language change the flag image is updated when the code is in the language map; an
        // unknown code leaves the previous flag. The saved exams for that language are loaded
        // again either way.
        dataController.currentLanguageLiveData.observe(this, Observer { currentLanguage ->
            if (currentLanguage == null) {
                return@Observer
            }
            val languageConf = LanguageConfiguration.getCODE_TO_LANGUAGE_MAP()[currentLanguage]
            if (languageConf != null) {
                findViewById<ImageView>(R.id.selected_language).setImageResource(languageConf.flagResource)
            }
            refreshOngoingExams(currentLanguage)
        })

        // Swaps the sort icon and shows a toast for each order change. If the options menu is not
        // yet created, only the toast appears.
        dataController.isSymbolOrderAlphabetical.observe(this, Observer { symbolOrderAlphabetical ->
            if (symbolOrderAlphabetical == null) {
                return@Observer
            }
            if (symbolOrderAlphabetical) {
                sortMenuItem?.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_action_sort_2, theme))
                Toast.makeText(this, "Sorting alphabetically", Toast.LENGTH_SHORT).show()
            } else {
                sortMenuItem?.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_action_sort_1, theme))
                Toast.makeText(this, "Sorting by difficulty", Toast.LENGTH_SHORT).show()
            }
        })
        // The first tutorial run starts 3 seconds after creation; playUsageHint schedules each
        // later run itself.
        if (shouldTutorialPlay) {
            Handler().postDelayed({
                playUsageHint()
            }, 3000)
        }
    }

    /**
     * Method that is used to show a usage tutorial to user first time after app is launched.
     */
    internal fun playUsageHint() {
        // The loop of a destroyed activity ends here.
        if (isDestroyed) return
        // Reads the stored flag rather than the cached shouldTutorialPlay, so the first committed
        // swipe, which writes false, ends the loop at its next check.
        if (getPreferences(MODE_PRIVATE).getBoolean(
                SHOULD_TUTORIAL_PLAY_KEY, true
            ).not()) {
            return
        }
        // A running drag owns the card's translation, so the hint is retried after the normal
        // 6-second interval instead of moving the card under the finger.
        if (dragging) {
            // Check later again
            Handler().postDelayed({
                playUsageHint()
            }, TUTORIAL_ANIM_INTERVAL)
            return
        }
        // Label sequence: No grows in over 1.5 s, then shrinks out in 200 ms while Yes grows in
        // over 1 s, and Yes then shrinks out in 200 ms. This matches the card's left then right
        // motion below.
        findViewById<TextView>(R.id.labelNo).animate().setDuration(TUTORIAL_ANIM_DURATION_1.toLong()).alpha(1f)
            .scaleY(1f).scaleX(1f).withEndAction {
                findViewById<TextView>(R.id.labelNo).animate().alpha(0f).scaleY(0f).scaleX(0f)
                    .setDuration(200)
                findViewById<TextView>(R.id.labelYes).animate().alpha(1f)
                    .setDuration(TUTORIAL_ANIM_DURATION_2.toLong()).scaleY(1f).scaleX(1f).withEndAction {
                        findViewById<TextView>(R.id.labelYes).animate().scaleY(0f).scaleX(0f).alpha(0f)
                            .setDuration(200)
                    }
            }
        // Card sequence: it moves left by a third of its width while tilting to -15° over 1.5 s,
        // then right by a third at +15° over 1 s, then back to centre in 300 ms. Only then is the
        // next run scheduled 6 seconds later, so runs never overlap.
        findViewById<FrameLayout>(R.id.current_symbol_container).animate().translationX(
            (-findViewById<FrameLayout>(R.id.current_symbol_container).width / 3).toFloat()
        ).rotation(-15f)
            .setDuration(TUTORIAL_ANIM_DURATION_1.toLong()).withEndAction {
                findViewById<FrameLayout>(R.id.current_symbol_container).animate().translationX(
                    (findViewById<FrameLayout>(R.id.current_symbol_container).width / 3).toFloat()
                ).rotation(15f)
                    .setDuration(TUTORIAL_ANIM_DURATION_2.toLong())
                    .withEndAction {
                        findViewById<FrameLayout>(R.id.current_symbol_container).animate().translationX(
                            0f
                        ).rotation(0f).setDuration(300)
                            .withEndAction {
                                // Set again timeout to keep this thing running until user learns...
                                Handler().postDelayed({
                                    playUsageHint()
                                }, TUTORIAL_ANIM_INTERVAL)
                            }
                    }
            }
    }


    /**
     * Change selection in the indicator bar
     * @param forceNext Skip to next one if this is before swipe (to show animation of switching)
     */
    private fun updateViewPagerIndicatorSelected(forceNext: Boolean) {
        // Nothing to highlight until the indicator bar has been built.
        if (viewpagerIndicatorBarContainer.isEmpty()) {
            return
        }
        // indexOf gives -1 when the front symbol is null or not in the list. With forceNext, -1
        // becomes 0 and the last index wraps to 0; with 33 symbols and the front at 32, forceNext
        // selects 0. Without forceNext, -1 leaves every indicator unselected.
        var currentIndex = -1
        val symbols = dataController.symbolsLiveData.value
        if (symbols != null) {
            currentIndex = symbols.indexOf(currentSymbolInFront)
            if (forceNext) {
                currentIndex++
            }
            if (currentIndex >= symbols.size) {
                currentIndex = 0
            }
        }

        // Each container gets the constraints of the selected or plain indicator layout.
        // beginDelayedTransition animates the change, so the previous selection shrinks while the
        // new one grows.
        val iter = viewpagerIndicatorBarContainer.iterator()
        var i = 0
        while (iter.hasNext()) {
            val nextContainer = iter.next()
            if (i == currentIndex) {
                val selected = ConstraintSet()
                selected.clone(this, R.layout.one_known_indicator_selected)
                TransitionManager.beginDelayedTransition(nextContainer)
                selected.applyTo(nextContainer)
            } else {
                val selected = ConstraintSet()
                selected.clone(this, R.layout.one_known_indicator)
                TransitionManager.beginDelayedTransition(nextContainer)
                selected.applyTo(nextContainer)
            }
            i++
        }
    }

    override fun onBackPressed() {
        // Back closes an open speed dial first; only a closed one lets Back pop overlay fragments
        // or finish the activity.
        if (findViewById<SpeedDialView>(R.id.fab).isOpen) {
            // if the open state is open, then close the speed dial
            findViewById<SpeedDialView>(R.id.fab).close()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Inflate "thumb bar" for practice page
     */
    private fun inflateViewPagerIndicatorBar(symbols: List<Symbol>) {
        // The lists are cleared before the null check, so if the bar view is absent they stay
        // empty and updateViewPagerIndicatorSelected returns early.
        viewpagerIndicatorBarTextViews.clear()
        viewpagerIndicatorBarContainer.clear()
        if (findViewById<LinearLayout>(R.id.viewpagerIndicatorBar) == null) {
            return
        }
        findViewById<LinearLayout>(R.id.viewpagerIndicatorBar).removeAllViews()
        for (symbol in symbols) {
            // Inflated without attaching, then added explicitly. The tag keeps the Symbol so the
            // bar's touch listener can show its capital form.
            val currentView =
                layoutInflater.inflate(R.layout.one_known_indicator, findViewById(R.id.viewpagerIndicatorBar), false) as ConstraintLayout
            currentView.tag = symbol
            val text = currentView.findViewById<TextView>(R.id.indicator)
            text.text = symbol.cyrillic_normal
            viewpagerIndicatorBarTextViews.add(text)
            viewpagerIndicatorBarContainer.add(currentView)
            findViewById<LinearLayout>(R.id.viewpagerIndicatorBar).addView(currentView)
            // A symbol with no entry in symbolKnownLiveDatas gets no observer and keeps the
            // default indicator style.
            val liveData = dataController.symbolKnownLiveDatas[symbol]
            // The colour comes from symbol.confidenceLevel each time this symbol's LiveData emits.
            // The observer of the bar this one replaces is removed first.
            liveData?.removeObservers(this)
            liveData?.observe(this, Observer { confidence ->
                when (symbol.confidenceLevel) {
                    // Confidence values other than these three constants leave the indicator's
                    // current background and text colour.
                    Constants.CONFIDENCE_LEVEL_NO -> {
                        text.setBackground(ContextCompat.getDrawable(this, R.drawable.letter_thumb_no))
                        text.setTextColor(ContextCompat.getColor(this, R.color.white))
                    }
                    Constants.CONFIDENCE_LEVEL_MAYBE -> {
                        text.setBackground(ContextCompat.getDrawable(this, R.drawable.letter_thumb_empty))
                        text.setTextColor(ContextCompat.getColor(this, R.color.blue_grey))
                    }
                    Constants.CONFIDENCE_LEVEL_YES -> {
                        text.setBackground(ContextCompat.getDrawable(this, R.drawable.letter_thumb_yes))
                        text.setTextColor(ContextCompat.getColor(this, R.color.white))
                    }
                }
            })

        }

        // A single listener on the whole bar finds the touched indicator by hit-testing each
        // child. Touch coordinates and child hit rectangles are both in the bar's coordinate
        // space. DOWN shows the preview bubble and hides the speed dial, MOVE updates the bubble's
        // letter and position, and UP jumps the cards to the touched symbol.
        findViewById<LinearLayout>(R.id.viewpagerIndicatorBar).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                var touchedIndicator: View? = null
                var index = 0
                for (i in 0 until findViewById<LinearLayout>(R.id.viewpagerIndicatorBar).childCount) {
                    val child =
                        findViewById<LinearLayout>(R.id.viewpagerIndicatorBar).getChildAt(i)
                    val hitRect = Rect()
                    child.getHitRect(hitRect)
                    if (hitRect.contains(motionEvent.x.toInt(), motionEvent.y.toInt())) {
                        touchedIndicator = child
                        index = i
                        break
                    }
                }
                // Touches that land between children are consumed; releasing there ends the preview.
                if (touchedIndicator != null) {
                    // Releasing over an indicator hides the preview, restores the speed dial and
                    // puts that symbol on the front card, with its successor behind it.
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        knownBarThumb!!.visibility = View.GONE
                        findViewById<SpeedDialView>(R.id.fab).visibility = View.VISIBLE
                        inflateNextSymbolFragments(index)
                    } else if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        knownBarThumb!!.visibility = View.VISIBLE
                        findViewById<SpeedDialView>(R.id.fab).visibility = View.INVISIBLE
                        knownBarThumb!!.text = (touchedIndicator.tag as Symbol).cyrillic_caps
                        // The bubble is shifted horizontally to the finger's position within the
                        // bar.
                        knownBarThumb!!.translationX = motionEvent.x
                    } else if (motionEvent.action == MotionEvent.ACTION_CANCEL || motionEvent.action == MotionEvent.ACTION_OUTSIDE) {
                        knownBarThumb!!.visibility = View.GONE
                        findViewById<SpeedDialView>(R.id.fab).visibility = View.VISIBLE
                    } else {
                        // Any other action over an indicator, such as MOVE, tracks the finger with
                        // the letter of the indicator currently under it.
                        knownBarThumb!!.text = (touchedIndicator.tag as Symbol).cyrillic_caps
                        knownBarThumb!!.translationX = motionEvent.x
                    }
                } else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                    knownBarThumb!!.visibility = View.GONE
                    findViewById<SpeedDialView>(R.id.fab).visibility = View.VISIBLE
                }
                return true
            }
        })
    }

    /**
     * File loading runs on a new worker thread. Menu visibility and the speed dial are changed
     * only through runOnUiThread.
     */
    private fun refreshOngoingExams(currentLanguage: String) {
        Thread {
            // The load with flag true is kept only if it is an unfinished exam for the current
            // language; otherwise ongoingExam becomes null.
            val newTest = ExamPercistenceUtils.loadTest(this, true, currentLanguage)
            ongoingExam = if (newTest != null && !newTest.isAtEnd && currentLanguage == newTest.languageCode) {
                newTest
            } else {
                null
            }
            val lastCompleted = ExamPercistenceUtils.loadTest(this, false, currentLanguage)
            // The load with flag false is kept only if it is a finished exam for the current
            // language.
            val gotLastTest = lastCompleted != null && lastCompleted.isAtEnd && currentLanguage == lastCompleted.languageCode
            lastCompletedExam = if (gotLastTest) {
                // If the menu does not exist yet, onCreateOptionsMenu shows the entry later from
                // lastCompletedExam.
                if (lastTestMenu != null) {
                    runOnUiThread {
                        lastTestMenu!!.isVisible = true
                    }
                }
                lastCompleted
            } else {
                if (lastTestMenu != null) {
                    runOnUiThread {
                        lastTestMenu!!.isVisible = false
                    }
                }
                null
            }
            // Called after both fields are assigned, so the speed dial reflects this load.
            refreshOngoingExamVisual()
        }.start()
    }

    internal fun refreshOngoingExamVisual() {
        // Runs on the UI thread because refreshOngoingExams calls it from its worker thread.
        runOnUiThread {
            if (ongoingExam != null && !ongoingExam!!.isAtEnd) {
                // The previous continue item is removed before a new one is built, so the progress
                // label updates without a second entry; 5 answers in a 20-symbol exam reads
                // "Continue (5/20)".
                findViewById<SpeedDialView>(R.id.fab).removeActionItem(continueItem)
                continueItem = SpeedDialActionItem.Builder(R.id.fab_continue_test, R.drawable.ic_action_test)
                    .setLabel("Continue (" + ongoingExam!!.answers + "/" + ongoingExam!!.symbols!!.size + ")")
                    .setFabBackgroundColor(ResourcesCompat.getColor(resources, R.color.background, theme)).create()
                findViewById<SpeedDialView>(R.id.fab).addActionItem(continueItem)
            } else {
                findViewById<SpeedDialView>(R.id.fab).removeActionItem(continueItem)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The exam-saved handler below is registered only while the activity is resumed.
        BusProvider.instance.register(this)
    }

    override fun onPause() {
        super.onPause()
        BusProvider.instance.unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        sortMenuItem = menu.findItem(R.id.action_sort)
        lastTestMenu = menu.findItem(R.id.action_last_test)
        // The menu can be created after the worker thread has already loaded a completed exam, so
        // its visibility is applied again here.
        if (lastCompletedExam != null) {
            lastTestMenu!!.isVisible = true
        }
        return true
    }

    /**
     * Change view to show next symbol
     */
    private fun showNextSymbol() {
        // The first committed swipe turns the tutorial off for good; the flag is written again on
        // later swipes of this instance because the cached value stays true.
        if (shouldTutorialPlay) {
            getPreferences(MODE_PRIVATE).edit().putBoolean(SHOULD_TUTORIAL_PLAY_KEY, false).apply()
        }
        // The drag left the card's translation in place, so its sign gives the swipe direction:
        // negative is left (not known), otherwise right (known).
        if (findViewById<FrameLayout>(R.id.current_symbol_container).translationX < 0) {
            // Swiped left
            updateViewPagerIndicatorSelected(true)
            findViewById<TextView>(R.id.labelNo).animate().scaleY(0f).scaleX(0f).alpha(0f)
                .setInterpolator(AnticipateInterpolator()).withEndAction {
                    findViewById<TextView>(R.id.labelNo).scaleX = 0f
                    findViewById<TextView>(R.id.labelNo).scaleY = 0f
                }
            // The waiting card grows from its 0.7 resting scale to full size and drops by the dp
            // offset, so it appears to come forward into the front slot.
            findViewById<FrameLayout>(R.id.next_symbol_container).animate().scaleX(1f).scaleY(
                1f
            ).translationY(nextFragmentOffsetY)
            // The front card flies off by its full width. When that ends, the fragments are
            // swapped, and 100 ms later the containers snap back: the front to centre and upright,
            // the next to 0.7 scale at zero opacity, fading in.
            findViewById<FrameLayout>(R.id.current_symbol_container).animate()
                .setInterpolator(null).translationX(
                    (-findViewById<FrameLayout>(R.id.current_symbol_container).width).toFloat()
                ).withEndAction {
                    inflateNextSymbolFragments()
                    Handler().postDelayed({
                        findViewById<FrameLayout>(R.id.current_symbol_container).translationX = 0f
                        findViewById<FrameLayout>(R.id.current_symbol_container).rotation = 0f
                        findViewById<FrameLayout>(R.id.next_symbol_container).scaleX =
                            INITIAL_SCALE_NEXT_FRAGMENT
                        findViewById<FrameLayout>(R.id.next_symbol_container).scaleY =
                            INITIAL_SCALE_NEXT_FRAGMENT
                        findViewById<FrameLayout>(R.id.next_symbol_container).translationY = 0f
                        findViewById<FrameLayout>(R.id.next_symbol_container).alpha = 0f
                        findViewById<FrameLayout>(R.id.next_symbol_container).animate().alpha(1f)
                    }, 100)
                }
        } else {
            // Swiped right
            updateViewPagerIndicatorSelected(true)
            // Mirror of the left branch, with the Yes label and an exit to the right.
            findViewById<TextView>(R.id.labelYes).animate().scaleY(0f).scaleX(0f).alpha(0f)
                .setInterpolator(AnticipateInterpolator())
                .withEndAction {
                    findViewById<TextView>(R.id.labelYes).scaleX = 0f
                    findViewById<TextView>(R.id.labelYes).scaleY = 0f
                }
            findViewById<FrameLayout>(R.id.next_symbol_container).animate().scaleX(1f).scaleY(
                1f
            ).translationY(nextFragmentOffsetY)
            findViewById<FrameLayout>(R.id.current_symbol_container).animate()
                .setInterpolator(null)
                .translationX(findViewById<FrameLayout>(R.id.current_symbol_container).width.toFloat())
                .withEndAction {
                    inflateNextSymbolFragments()
                    Handler().postDelayed({
                        findViewById<FrameLayout>(R.id.current_symbol_container).translationX = 0f
                        findViewById<FrameLayout>(R.id.current_symbol_container).rotation = 0f
                        findViewById<FrameLayout>(R.id.next_symbol_container).scaleX =
                            INITIAL_SCALE_NEXT_FRAGMENT
                        findViewById<FrameLayout>(R.id.next_symbol_container).scaleY =
                            INITIAL_SCALE_NEXT_FRAGMENT
                        findViewById<FrameLayout>(R.id.next_symbol_container).translationY = 0f
                        findViewById<FrameLayout>(R.id.next_symbol_container).alpha = 0f
                        findViewById<FrameLayout>(R.id.next_symbol_container).animate().alpha(1f)
                    }, 100)
                }
        }
    }

    /**
     * Advances cyclically: with 3 symbols and the front at index 2, index 2 + 1 wraps to 0, and
     * 150 ms later the next container gets index 1. A front symbol missing from the list gives -1
     * + 1 = 0.
     */
    internal fun inflateNextSymbolFragments() {
        val symbols = dataController.symbolsLiveData.value
        if (symbols != null) {
            var index = symbols.indexOf(currentSymbolInFront)
            index++
            if (index >= symbols.size) {
                index = 0
            }
            currentSymbolInFront = symbols[index]

            supportFragmentManager.beginTransaction()
                .replace(R.id.current_symbol_container, SymbolFragment.newInstance(currentSymbolInFront!!.id)).commit()

            // The index is copied for the delayed block, which builds the next card after the
            // front-card transaction has been committed.
            val shownIndex = index
            Handler().postDelayed({
                // With one symbol the next index wraps to 0, so both containers show the same
                // symbol.
                val nextIndex = if (shownIndex + 1 >= symbols.size) {
                    0
                } else {
                    shownIndex + 1
                }
                supportFragmentManager.beginTransaction().replace(
                    R.id.next_symbol_container,
                    SymbolFragment.newInstance(symbols[nextIndex].id)
                ).commit()
            }, 150)
            // Selects the new front symbol without forceNext, matching the indicator that
            // showNextSymbol already moved to.
            updateViewPagerIndicatorSelected(false)
        }
    }

    /**
     * Jump used by the indicator bar. Both containers are replaced in one transaction, and
     * newIndex is an index into the same list the bar was built from.
     */
    private fun inflateNextSymbolFragments(newIndex: Int) {
        val symbols = dataController.symbolsLiveData.value
        if (symbols != null) {
            currentSymbolInFront = symbols[newIndex]
            val nextIndex = if (newIndex + 1 >= symbols.size) {
                0
            } else {
                newIndex + 1
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.current_symbol_container, SymbolFragment.newInstance(currentSymbolInFront!!.id)).replace(
                    R.id.next_symbol_container,
                    SymbolFragment.newInstance(symbols[nextIndex].id)
                ).commit()
        }
        // Runs even when the list is null; the selection then finds index -1 and leaves every
        // indicator unselected.
        updateViewPagerIndicatorSelected(false)
    }

    private fun fillData(result: List<Symbol>) {
        // An empty list leaves the cards and currentSymbolInFront as they were.
        if (result.isEmpty()) {
            return
        }
        currentSymbolInFront = result[0]
        supportFragmentManager.beginTransaction()
            .replace(R.id.current_symbol_container, SymbolFragment.newInstance(currentSymbolInFront!!.id)).commit()

        // A one-symbol list leaves the next container with whatever fragment it already held.
        if (result.size >= 2) {
            supportFragmentManager.beginTransaction().replace(
                R.id.next_symbol_container,
                SymbolFragment.newInstance(result[1].id)
            ).commit()
        }
        updateViewPagerIndicatorSelected(false)
        // The next card rests at 0.7 scale behind the front card; showNextSymbol grows it to 1 and
        // resets it afterwards.
        findViewById<FrameLayout>(R.id.next_symbol_container).scaleX = INITIAL_SCALE_NEXT_FRAGMENT
        findViewById<FrameLayout>(R.id.next_symbol_container).scaleY = INITIAL_SCALE_NEXT_FRAGMENT
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(Intent(this, AboutActivity::class.java))
            return true
        } else if (id == R.id.action_rate) {
            // Opens this package's store page in a new task and records ALREADY_RATED_KEY in the
            // default shared preferences, a different file from the activity-private preferences
            // that hold the tutorial flag. This branch and the last-test branch continue to the
            // super call instead of returning true.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putBoolean(Constants.ALREADY_RATED_KEY, true)
            editor.apply()
        } else if (id == R.id.action_last_test) {
            // Opens the finished exam only if one was loaded for the current language, making it
            // the controller's current exam before the fragment is shown.
            if (lastCompletedExam != null) {
                dataController.currentExam = lastCompletedExam!!
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.overlay_fragment_container, ExamFragment()
                    ).addToBackStack("exam_fragment").commit()
            }
        } else if (id == R.id.action_change_language) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.overlay_fragment_container, LanguageSelectFragment()
                ).addToBackStack("language_select").commit()
            return true
        } else if (id == R.id.action_sort) {
            // The order change reaches the screen through the isSymbolOrderAlphabetical observer
            // set up in onCreate.
            dataController.swapSymbolOrder()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Called through the event bus when an exam has been saved.
     */
    @Subscribe
    fun onExamSaveCompletedEvent(examSaveCompletedEvent: Event.ExamSaveCompletedEvent) {
        // Before the first language emission the value is null and the saved exams are not
        // reloaded.
        val currentLanguage = dataController.currentLanguageLiveData.value
        if (currentLanguage != null) {
            refreshOngoingExams(currentLanguage)
        }
    }

    companion object {
        private const val SHOULD_TUTORIAL_PLAY_KEY = "SHOULD_TUTORIAL_PLAY_KEY"
        /**
         * Resting scale of the card waiting behind the front card.
         */
        private const val INITIAL_SCALE_NEXT_FRAGMENT = 0.7F
        /**
         * Fraction of the screen width a drag must pass to commit a swipe.
         */
        private const val DRAG_ACTION_X_THRESHOLD_PERCENTAGE = 0.3F
        /**
         * In dp, converted to pixels lazily for nextFragmentOffsetY.
         */
        private const val NEXT_FRAGMENT_OFFSET = 10
        /**
         * Milliseconds between tutorial runs, and the retry delay while a drag is in progress.
         */
        private const val TUTORIAL_ANIM_INTERVAL = 6000L
        /**
         * Durations in milliseconds of the left and right phases of the tutorial animation.
         */
        private const val TUTORIAL_ANIM_DURATION_1 = 1500
        private const val TUTORIAL_ANIM_DURATION_2 = 1000
    }
}
