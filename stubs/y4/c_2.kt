// Stand-in for datatransport's SynchronizationGuard type (as the merged code names it).
package y4

interface c_2
