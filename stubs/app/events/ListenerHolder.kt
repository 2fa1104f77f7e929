// Stand-in for media3 Video/AudioRendererEventListener.EventDispatcher (its listener field is private in the served library).
package app.events

class ListenerHolder(@JvmField val listener: Any?)
