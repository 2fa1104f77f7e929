// Stand-in for an unidentified library timeline value (nothing in the program creates it).
package app.common

class TimelineData
