// Stand-in for an unidentified library class whose method the merged runnable calls.
package a2

class TaskTarget { fun h() {} }
