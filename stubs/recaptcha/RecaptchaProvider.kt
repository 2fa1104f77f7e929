// Stand-in for the Firebase App Check reCAPTCHA Enterprise provider (not served).
package recaptcha

import com.google.android.recaptcha.RecaptchaAction

class RecaptchaProvider(@JvmField val action: RecaptchaAction)
