package p

import android.graphics.Movie
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.GifHeaderParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Host stand-in (registered in robolectric.properties): Robolectric has no android.graphics.Movie,
 * so decodeByteArray answers as a device does, a Movie for GIF data and null for anything else.
 */
@Implements(Movie::class)
class ShadowGifMovie {
    companion object {
        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Movie? {
            val header = GifHeaderParser().setData(data.copyOfRange(offset, offset + length)).parseHeader()
            if (header.status != GifDecoder.STATUS_OK || header.numFrames == 0) return null
            return ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 1L))
        }
    }
}
