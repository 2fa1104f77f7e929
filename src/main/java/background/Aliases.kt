package background
typealias BackgroundMethodHandler = app.smb.SmbMediaHandler
