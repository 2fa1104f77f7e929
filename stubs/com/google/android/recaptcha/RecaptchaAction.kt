// Stands in for the reCAPTCHA SDK's RecaptchaAction (not served).
package com.google.android.recaptcha

class RecaptchaAction
