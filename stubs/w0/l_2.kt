// Stand-in for an unidentified library callback the merged runnable calls with null.
package w0

class l_2 { fun a(value: Any?) {} }
