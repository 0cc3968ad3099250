package com.bumptech.glide.load.resource.d;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.a.b;
import com.bumptech.glide.load.engine.t;
import com.bumptech.glide.load.f;
import com.bumptech.glide.load.g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A class for decoding to a {@link c} object from an {@link InputStream} by
 * reading the stream into a {@code byte[]} and then passing the buffer to a wrapped decoder.
 */
public class StreamGifDecoder implements g<InputStream, c> {
    private final List<ImageHeaderParser> parsers;
    private final g<ByteBuffer, c> gifDecoder;
    private final b bitmapPool;

    public StreamGifDecoder(List<ImageHeaderParser> parsers, g<ByteBuffer, c> gifDecoder,
            b bitmapPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean a(InputStream source, f options) throws IOException {
        // Accepts the stream only when the option read with i.b is false and the header parsers
        // identify the data as GIF.
        return !options.a(i.b).booleanValue()
                && com.bumptech.glide.load.c.a(parsers, source, bitmapPool)
                == ImageHeaderParser.ImageType.GIF;
    }

    @Override
    public t<c> a(InputStream source, int width, int height,
            f options) throws IOException {
        byte[] data = readStream(source);
        if (data == null) {
            return null;
        }
        // The wrapped decoder receives the whole array read, starting at position 0.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.a(byteBuffer, width, height, options);
    }

    private static byte[] readStream(InputStream is) {
        final int bufferSize = 16384;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);
        try {
            byte[] data = new byte[bufferSize];
            int n;
            // read may return fewer than bufferSize bytes, so only the first n are copied; -1
            // marks end of stream.
            while ((n = is.read(data)) != -1) {
                buffer.write(data, 0, n);
            }
            buffer.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            // A read failure is logged only when WARN is loggable and comes back as null, which
            // the decode method returns instead of throwing.
            return null;
        }
        return buffer.toByteArray();
    }
}
