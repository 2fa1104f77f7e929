// Stand-in for the Google reCAPTCHA SDK's RecaptchaTasksClient (not served).
package com.google.android.recaptcha

import com.google.android.gms.tasks.Task

fun interface RecaptchaTasksClient { fun executeTask(action: RecaptchaAction): Task<Any?> }
