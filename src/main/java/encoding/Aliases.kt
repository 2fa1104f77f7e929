package encoding
typealias EncodingFailure = com.google.firebase.encoders.EncodingException
