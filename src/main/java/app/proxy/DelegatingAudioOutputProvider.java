/*
 * Forwards every AudioOutputProvider operation to a single delegate fixed at construction.
 * Subclasses may override only getAudioOutput and getFormatSupport, while listener setup, output
 * configuration, the clock and release always go straight to the delegate.
 */
package app.proxy;

import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;

public abstract class DelegatingAudioOutputProvider implements AudioOutputProvider {
    public final AudioOutputProvider delegate;

    public DelegatingAudioOutputProvider(AudioOutputProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void addListener(Listener listener) {
        // Registers the listener on the delegate itself, so format-support changes of the delegate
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
    public final void setClock(Clock clock) {
        delegate.setClock(clock);
    }

    @Override
    public final void release() {
        delegate.release();
    }

}
