// Stand-in for the Firebase Functions SDK's HttpsCallableOptions (SDK not served).
package app.callopts

class CallableOptions(@JvmField val limitedUseAppCheckTokens: Boolean)
