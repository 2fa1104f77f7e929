// Stand-in for an unidentified media3 exoplayer-audio class whose method the merged runnable calls.
package o1

class e_2 { fun e() {} }
