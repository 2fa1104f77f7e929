package h7
typealias q_2 = com.google.firebase.Timestamp
