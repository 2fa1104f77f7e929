// Stand-in for merged library holders: emoji2 MetadataRepo (private constructor) and the datatransport work initializer's guard field.
package m0

import android.graphics.Typeface

class c1_2(@JvmField val typeface: Typeface?, @JvmField val metadata: Any?) {
    @JvmField var e: Any? = null
}
