// Stand-in for emoji2's MetadataRepo as built through its private constructor (typeface and metadata list).
package app.emoji

import android.graphics.Typeface

class MetadataRepo(@JvmField val typeface: Typeface?, @JvmField val metadata: Any?)
