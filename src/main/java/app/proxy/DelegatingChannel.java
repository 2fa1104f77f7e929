/*
 * Forwards every Channel operation to a single Backend fixed at construction. Subclasses may
 * override only convert and create, while listener setup, resolution, dispatch and release always
 * go straight to the backend.
 */
package app.proxy;

import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;

public abstract class DelegatingChannel implements AudioOutputProvider {
    public final AudioOutputProvider delegate;

    public DelegatingChannel(AudioOutputProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void addListener(Listener listener) {
        // Registers the listener on the backend itself, so format-support changes of the backend
        // reach it directly.
        delegate.addListener(listener);
    }

    @Override
    public final void removeListener(Listener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public final OutputConfig getOutputConfig(FormatConfig request) throws ConfigurationException {
        return delegate.getOutputConfig(request);
    }

    @Override
    public AudioOutput getAudioOutput(OutputConfig response) throws InitializationException {
        return delegate.getAudioOutput(response);
    }

    @Override
    public FormatSupport getFormatSupport(FormatConfig request) {
        return delegate.getFormatSupport(request);
    }

    @Override
    public final void setClock(Clock event) {
        delegate.setClock(event);
    }

    @Override
    public final void release() {
        delegate.release();
    }

}
