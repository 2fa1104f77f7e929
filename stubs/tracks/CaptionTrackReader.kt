// Stand-in for media3 SeiReader/UserDataReader internals (their track outputs are private in the served library).
package tracks

import androidx.media3.extractor.TrackOutput

class CaptionTrackReader(@JvmField val outputs: Array<TrackOutput>)
