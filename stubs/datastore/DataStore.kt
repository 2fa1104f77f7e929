// Stands in for androidx.datastore.core.DataStore as the datastore stand-ins here implement it.
package datastore

interface DataStore
