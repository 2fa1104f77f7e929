// Stand-in for an unidentified media3-ui class whose method the merged runnable calls.
package q3

class f_2 { fun d(value: Boolean) {} }
