package services

import appcheck.AppCheckProvider

// The App Check provider LorlaTraApplication installs for Amazon devices.
class AmazonAppCheckProvider : AppCheckProvider
