// Stand-in for an unidentified media3-ui class whose progress update the merged runnable calls.
package q3

class u_2 { fun s() {} }
