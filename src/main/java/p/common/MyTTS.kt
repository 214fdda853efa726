/*
 * Reads queued forum headers aloud through Android TextToSpeech, one header at a time.
 * Construction starts the engine, and the init listener sets Simplified Chinese and marks the
 * instance ready; until then queue only shows a toast. queue appends a header id and starts
 * reading if the engine is idle. readNextHeader pops the id, walks its replies in floor order, and
 * readReply speaks a title followed by each text article with QUEUE_ADD. Each text article's
 * utterance id is its row id, and onDone advances to the next header only when the header's last
 * article finishes; the queue and that id are guarded by the instance monitor.
 */
package p.common

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import p.app.PApp
import p.data.DB
import p.data.TableDef
import p.data.TblArticle
import p.data.TblCategory
import p.data.TblHeader
import p.data.TblReply
import p.net.HtmlParser
import p.ui.R
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

class MyTTS {

    /**
     * Spoken labels: _source is said between a header's title and its source, and _reply before a
     * reply's user name.
     */
    private val _source: String = PApp._instance!!.getString(R.string.article_source)
    private val _reply: String = PApp._instance!!.getString(R.string.article_reply)
    private var _tts: TextToSpeech? = null
    /**
     * Set only by the init listener after the language is accepted, so queue refuses ids until the
     * engine is usable.
     */
    private var _ready: Boolean = false
    private val _params = HashMap<String, String>()
    private val _queue = LinkedList<Long>()
    /**
     * Utterance id of the last text article handed to the engine for the current header, or null
     * while the header has produced none.
     */
    private var _lastArticleId: String? = null

    private val _ttsListener : TextToSpeech.OnInitListener = TextToSpeech.OnInitListener { status ->
        if (status == TextToSpeech.SUCCESS) {
            val result = _tts!!.setLanguage(Locale.SIMPLIFIED_CHINESE)
            // On these results _ready stays false and the progress listener is never attached, so
            // onDone never fires.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                LogDog.e(TAG, "This Language is not supported")
            } else {
                _ready = true
                _tts!!.setOnUtteranceProgressListener(_utteranceListener)
                LogDog.i(TAG, "TTS is ready")
            }
        } else {
            LogDog.e(TAG, "Initialization Failed!")
        }
    }

    private val _utteranceListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            LogDog.i(TAG, "TTS onStart")
        }

        override fun onDone(utteranceId: String) {
            LogDog.i(TAG, "TTS onDone for " + utteranceId)

            // Engine callbacks arrive on another thread; this locks the same monitor as the
            // @Synchronized queue and stop.
            synchronized(this@MyTTS) {
                // move on to the next header only after its last article has been spoken
                if(utteranceId != _lastArticleId) return;

                LogDog.i(TAG, "Queue size:" + _queue.size)

                if(!_queue.isEmpty()) {
                    readNextHeader()
                }
            }
        }

        override fun onError(utteranceId: String) {
            LogDog.i(TAG, "TTS onError")
        }
    }

    init {
        _tts = TextToSpeech(PApp._instance, _ttsListener)
    }

    @Synchronized
    fun queue(header_id : Long) {
        if(!_ready) {
            Util.showToast(R.string.e_tts_not_ready)
            return
        }

        _queue.addLast(header_id)
        LogDog.i(TAG, "Add header to queue:" + header_id + ", now size:" + _queue.size)

        // An idle engine has nothing pending, so reading starts now; otherwise the id waits until
        // onDone for the current header's last article.
        if(!_tts!!.isSpeaking) {
            readNextHeader()
        }
    }

    private fun readNextHeader() {
        // pop throws on an empty list; every caller makes sure an id is queued first.
        val _header_id = _queue.pop()
        // Cleared so the check after the loop can tell whether this header queued any text
        // article.
        _lastArticleId = null

        LogDog.i(TAG, "Reading header "+_header_id)

        val forum = DB.getLongMinus1(TblHeader, TblHeader._category_id, _header_id)
        val isBBS = DB.getIntMinus1(TblCategory, TblCategory._type, forum) == TblCategory.CTYPE_BBS
        // BBS headers read replies by ascending floor; other categories read them in descending
        // order.
        val sortOrder = if(isBBS) TblReply._floor else TblReply._floor + " DESC "
        val cr = DB.query(TblReply, TblReply._header_id+"="+_header_id, sortOrder)

        val _idIndex = cr.getColumnIndex(TableDef._ID)
        val _floorIndex = cr.getColumnIndex(TblReply._floor)

        while(cr.moveToNext()) {
            // Kept as text so readReply can compare it with the empty string or
            // TblReply.FLOOR_NEWS_0.
            val floor = cr.getString(_floorIndex) //real floor in string format
            val replyId = cr.getLong(_idIndex)
            readReply(_header_id, floor, replyId, isBBS)
        }

        cr.close()
        // A header with no text article leaves nothing for onDone to wait for.
        if(_lastArticleId == null && !_queue.isEmpty()) readNextHeader()
    }

    private fun readReply(header_id : Long, floor : String, reply_id : Long, isBBS : Boolean) {
        LogDog.i(TAG, "Reading reply "+reply_id+" floor "+floor)

        // && binds tighter than ||, so the main post (empty floor on BBS, FLOOR_NEWS_0 elsewhere)
        // gets the header title, source and time, and every other reply gets the reply label, user
        // and time.
        if(isBBS && floor == "" || !isBBS && floor == TblReply.FLOOR_NEWS_0) {
            readTextTitle(header_id)
        } else {
            readCommentTitle(reply_id)
        }
        val cr = DB.query(TblArticle,
            TblArticle._reply_id+"="+reply_id,
            TblArticle._sequence)

        val _idIndex = cr.getColumnIndex(TableDef._ID)
        val _mimeIndex = cr.getColumnIndex(TblArticle._mime)
        val _textIndex = cr.getColumnIndex(TblArticle._text)

        while(cr.moveToNext()) {
            if(cr.getInt(_mimeIndex) == HtmlParser.MIME_TYPE_TEXT) {
                // Overwritten for each text article, so after the loop it holds the last one in
                // sequence order, the utterance whose onDone moves on.
                _lastArticleId = cr.getLong(_idIndex).toString()
                LogDog.i(TAG, "Reading article "+_lastArticleId)
                _params.clear()
                _params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, _lastArticleId!!)
                // QUEUE_ADD appends behind the titles and earlier articles, so speech follows
                // query order.
                _tts?.speak(cr.getString(_textIndex), TextToSpeech.QUEUE_ADD, _params)
            }
        }

        cr.close()
    }

    private fun readTextTitle(header_id : Long) {
        // Title utterances pass null params and carry no utterance id of their own.
        _tts?.speak(DB.getString(TblHeader,TblHeader._title,header_id), TextToSpeech.QUEUE_ADD, null)
        _tts?.speak(_source, TextToSpeech.QUEUE_ADD, null)
        _tts?.speak(DB.getString(TblHeader,TblHeader._source,header_id), TextToSpeech.QUEUE_ADD, null)
        _tts?.speak(Util.getTimeString(DB.getLongMinus1(TblHeader,TblHeader._time,header_id)),
            TextToSpeech.QUEUE_ADD, null)
    }

    private fun readCommentTitle(reply_id : Long) {
        _tts?.speak(_reply, TextToSpeech.QUEUE_ADD, null)
        _tts?.speak(DB.getString(TblReply,TblReply._user,reply_id), TextToSpeech.QUEUE_ADD, null)
        _tts?.speak(Util.getTimeString(DB.getLongMinus1(TblReply,TblReply._time,reply_id)),
            TextToSpeech.QUEUE_ADD, null)
    }

    @Synchronized
    fun stop() {
        _tts!!.stop()
        _queue.clear()
    }

    /**
     * _tts is only assigned in init, so once it is set to null here this instance cannot speak
     * again.
     */
    fun shutdown() {
        stop()
        _tts!!.shutdown()
        _tts = null
    }

    companion object {
        private val TAG = "TTS"
    }
}
