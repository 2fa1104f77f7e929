/*
 * Forwards every Channel operation to a single Backend fixed at construction. Subclasses may
 * override only convert and create, while listener setup, resolution, dispatch and release always
 * go straight to the backend.
 */
package app.proxy;

import app.listener.Listener;

public abstract class DelegatingChannel implements Channel {
    public final Backend delegate;

    public DelegatingChannel(Backend delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void setListener(Listener listener) {
        // Assigns the backend's listener field directly, so no backend method runs when the
        // listener changes.
        delegate.listener = listener;
    }

    @Override
    public final Response resolve(Request request) throws RequestException {
        return delegate.resolve(request);
    }

    @Override
    public Reply convert(Response response) {
        return delegate.convert(response);
    }

    @Override
    public Handle create(Request request) {
        return delegate.create(request);
    }

    @Override
    public final void dispatch(Event event) {
        delegate.dispatch(event);
    }

    @Override
    public final void release() {
        delegate.release();
    }

}
