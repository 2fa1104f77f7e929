package fragment
typealias FragmentTransactionQueue = androidx.fragment.app.FragmentManager
