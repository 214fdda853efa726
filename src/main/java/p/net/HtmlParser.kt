/*
 * Walks a jsoup element's child nodes depth-first and turns them into an ordered stream of
 * Listener events. Text from text nodes and inline tags collects in _pendingText and goes out as
 * one onText block when a block-level element starts or parsing ends. Links, images and matching
 * iframes are reported as their own callbacks as they are met. Each parse call empties the buffer
 * and ends with onFinish, so one parser can be reused for several elements.
 */
package p.net

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * A null imageAttribute keeps "src"; any other value becomes the attribute that image URLs are
 * resolved from.
 */
class HtmlParser(private val _listener: Listener, imageAttribute: String?) {

    /**
     * Holds inline text between block breaks; parseText, parseElement, flushText and parse all
     * share it.
     */
    private val _pendingText: StringBuilder = StringBuilder()
    private var _imageAttribute: String = "src"

    init {
        if (imageAttribute != null) {
            _imageAttribute = imageAttribute
        }
    }

    fun parse(element: Element) {
        _pendingText.append(NEW_LINE)

        for (node in element.childNodes()) {
            parseNode(node)
        }
        // The buffer always has content here because of the leading newline, so it is always
        // cleared. Unlike flushText, this trims off the trailing newline too: "\nHello world \n"
        // becomes "Hello world".
        if (_pendingText.length > 0) {
            _pendingText.append(NEW_LINE)
            val textPendingText = _pendingText.toString().trim { it <= ' ' }
            if (textPendingText.length != 0)
                _listener.onText(textPendingText)
            _pendingText.delete(0, _pendingText.length)
        }
        _listener.onFinish()
    }

    private fun parseNode(node: Node) {
        if (node is TextNode) {
            parseText(node)
        } else if (node is Element) {
            parseElement(node)
        }
    }

    private fun parseText(tnode: TextNode) {
        // Whitespace-only nodes add nothing. Each kept piece is followed by one space, so the
        // nodes "Hello" and "world" buffer as "Hello world ".
        val s = tnode.text().trim { it <= ' ' }
        if (s.length > 0) {
            _pendingText.append(s)
            _pendingText.append(SPACE)
        }
    }

    /**
     * Only these tags keep text flowing. Any other element flushes first, so <p>a</p><p>b</p>
     * gives two onText calls, while a<b>b</b> gives one, "a b".
     */
    fun nonBreakHTMLTag(e: Element): Boolean {
        when (e.tagName()) {
            "em", "b", "strong", "i", "big", "small", "strike", "span", "sub", "sup" -> return true
            else -> return false
        }
    }

    private fun flushText() {
        // Blank buffers are left as they are. Otherwise the text is trimmed and one newline is
        // added, so " a b " is sent as "a b\n".
        if (_pendingText.trim().length > 0) {
            _pendingText.replace(0, _pendingText.length, _pendingText.trim().toString())
            _pendingText.append(NEW_LINE)
            _listener.onText(_pendingText.toString())
            _pendingText.delete(0, _pendingText.length)
        }
    }

    companion object {

        const val MIME_TYPE_TEXT = 0
        const val MIME_TYPE_JPG = 1
        const val MIME_TYPE_PNG = 2
        const val MIME_TYPE_GIF = 3
        const val MIME_TYPE_URL = 4
        const val MIME_TYPE_PIC = 5 // fallback for any other image type

        const val NEW_LINE = '\n'
        const val SPACE = ' '
    }

    private fun parseElement(e: Element) {
        // An anchor with blank text, such as one wrapping only an img, falls through to the
        // generic handling below, so its children are still parsed.
        val isA: Boolean = e.tagName().equals("a")
        var text: String? = null
        if (isA) {
            text = e.text()
            if ((text!!.trim().length != 0)) {
                val href = e.attr(MyNetwork.HREF)
                if (href.startsWith("#")) { // in-page anchors stay inline text
                    _pendingText.append(e.text())
                    _pendingText.append(SPACE)
                } else {
                    _listener.onURL(e.text(), e.attr(MyNetwork.ABSHREF))
                }
                return
            }
        }
        // The flush comes before the element's own events, so buffered text is delivered ahead of
        // an image or block that follows it.
        if (! nonBreakHTMLTag(e)) {
            flushText()
        }
        if (e.tagName() == "iframe") {
            val src = e.attr("src").trim()
            if (src.startsWith("https://www.youtube.com/") || src.startsWith("http://www.youtube.com/")) {
                _listener.onURL("Youtube video", src)
            }
        } else if (e.tagName() == "img") {
            // absUrl resolves against the document base URI. The suffix test is exact and
            // case-sensitive, so "a.JPG" or "a.jpg?w=1" map to MIME_TYPE_PIC.
            val src = e.absUrl(_imageAttribute)
            var mime_type = MIME_TYPE_PIC
            if (src.endsWith(".jpg") || src.endsWith(".jpeg")) {
                mime_type = MIME_TYPE_JPG
            } else if (src.endsWith(".png"))
                mime_type = MIME_TYPE_PNG
            else if (src.endsWith(".gif"))
                mime_type = MIME_TYPE_GIF
            _listener.onImage(mime_type, src)
        } else {
            for (node in e.childNodes()) {
                parseNode(node)
            }
        }
    }

    /**
     * Callbacks arrive in document order, and onFinish comes once at the end of each parse.
     */
    interface Listener {
        fun onText(text: String)
        fun onImage(mime_type: Int, url: String)
        fun onURL(text: String, url: String)
        fun onFinish()
    }
}
