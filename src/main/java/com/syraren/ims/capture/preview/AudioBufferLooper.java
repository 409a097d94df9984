/*
 * Adapts the generic buffer looper to 16-bit audio by creating AudioBuffer instances and passing
 * each ShortBuffer to the listener's onUpdate.
 */
package com.syraren.ims.capture.preview;

import com.syraren.ims.capture.device.AudioBuffer;
import com.syraren.ims.capture.device.CaptureBuffer;

import java.nio.ShortBuffer;

public class AudioBufferLooper extends CaptureBufferLooper<ShortBuffer, AudioBufferLooper.Listener> {
    public interface Listener {
        public void onUpdate(ShortBuffer data);
    }

    @Override
    protected CaptureBuffer<ShortBuffer> newBuffer() {
        return new AudioBuffer();
    }

    @Override
    protected void update(Listener listener, ShortBuffer data) {
        listener.onUpdate(data);
    }
}
