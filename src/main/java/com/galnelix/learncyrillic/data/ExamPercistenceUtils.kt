package com.galnelix.learncyrillic.data

import android.content.Context
import android.util.Log
import com.galnelix.learncyrillic.events.BusProvider
import com.galnelix.learncyrillic.events.Event
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object ExamPercistenceUtils {

    private val PREFERENCES_LAST_EXAM_FILENAME = "tmp_exam_last"
    private val PREFERENCES_ONGOING_EXAM_FILENAME = "tmp_exam_ongoing"

    /**
     * The write runs on a new thread under this object's lock, so saves and loads never overlap.
     */
    @Synchronized
    fun saveTest(context: Context, exam: Exam, ongoing: Boolean) {
        // Serialization and file IO run off the calling thread, so the caller returns before the
        // file is written.
        Thread(Runnable { synchronized(this) {
            try {
                val fos : FileOutputStream
                if(ongoing){
                    // One file per language and per kind, so an ongoing and a finished exam for
                    // the same language never overwrite each other.
                    fos = context.openFileOutput(PREFERENCES_ONGOING_EXAM_FILENAME + exam.languageCode, Context.MODE_PRIVATE)
                }else{
                    fos = context.openFileOutput(PREFERENCES_LAST_EXAM_FILENAME + exam.languageCode, Context.MODE_PRIVATE)
                }
                val os = ObjectOutputStream(fos)
                os.use { it.writeObject(exam) }

                // Posted only after a successful write; on IOException no completion event is
                // sent.
                BusProvider.postOnMainThread(Event.ExamSaveCompletedEvent())
            } catch (e: IOException) {
                Log.e("exam persistence", "Error writing exam.", e)
            }
        } }).start()

    }

    @Synchronized
    fun loadTest(context: Context, ongoing: Boolean, languageCode: String) : Exam? {
        try {
            var fis : FileInputStream
            if(ongoing){
                fis = context.openFileInput(PREFERENCES_ONGOING_EXAM_FILENAME + languageCode)
            }else{
                fis = context.openFileInput(PREFERENCES_LAST_EXAM_FILENAME + languageCode)
            }
            // Throws ClassCastException, which is not caught here, if the file holds some other
            // serialized type. The file is closed either way, also when it is empty.
            return fis.use { ObjectInputStream(it).readObject() as Exam }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return null
    }
}
