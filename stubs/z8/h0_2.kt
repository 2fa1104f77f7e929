// Stand-in for a trace-label helper.
package z8

object h0_2 { @JvmStatic fun e(label: String) = label }
