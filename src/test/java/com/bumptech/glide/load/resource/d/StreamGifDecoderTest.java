/*
 * Tests StreamGifDecoder, built here from a header-parser list, a ByteBuffer decoder and an array
 * pool. The ByteBuffer decoder is a stub that stores whatever buffer it gets in the received field
 * and returns null. Each test therefore inspects that buffer instead of a drawable, and a failed
 * read shows as received staying null.
 */
package com.bumptech.glide.load.resource.d;

import static org.junit.Assert.*;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

/** Job 17: a GIF stream is read whole and handed to the ByteBuffer decoder. */
@RunWith(RobolectricTestRunner.class)
public class StreamGifDecoderTest {
    /**
     * A 40000-byte fixture, zero except for the GIF89a header and the last byte, both set in the
     * constructor.
     */
    private final byte[] gif = new byte[40000];
    private ByteBuffer received;

    private final ResourceDecoder<ByteBuffer, GifDrawable> wrapped = new ResourceDecoder<ByteBuffer, GifDrawable>() {
        @Override
        public boolean handles(ByteBuffer source, Options options) {
            return true;
        }

        @Override
        public Resource<GifDrawable> decode(ByteBuffer source, int width, int height, Options options) {
            received = source;
            return null;
        }
    };

    private final StreamGifDecoder decoder = new StreamGifDecoder(
            Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser()), wrapped, new LruArrayPool());

    public StreamGifDecoderTest() {
        System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
        gif[gif.length - 1] = 0x3B;
    }

    @Test
    public void handlesGifUnlessAnimationDisabled() throws IOException {
        assertTrue(decoder.handles(new ByteArrayInputStream(gif), new Options()));
        // Eight bytes that start with a PNG signature must be refused.
        assertFalse(decoder.handles(new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0}), new Options()));
        Options disabled = new Options().set(GifOptions.DISABLE_ANIMATION, true);
        // Even a real GIF header is refused once DISABLE_ANIMATION is set.
        assertFalse(decoder.handles(new ByteArrayInputStream(gif), disabled));
    }

    @Test
    public void decodeHandsOnTheWholeStreamOrNullOnFailure() throws IOException {
        decoder.decode(new ByteArrayInputStream(gif), 10, 10, new Options());
        // Position 0 and a backing array equal to the fixture mean the whole stream, all 40000
        // bytes, reached the wrapped decoder, not a partly read tail.
        assertEquals(0, received.position());
        assertArrayEquals(gif, received.array());

        // Cleared so the assertion below proves that the failing decode never called the stub.
        received = null;
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertNull(decoder.decode(broken, 10, 10, new Options()));
        assertNull(received);
    }
}
