package app.emulator
typealias EmulatorHost = com.google.firebase.emulators.EmulatedServiceSettings
