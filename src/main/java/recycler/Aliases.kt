package recycler
typealias ListItemHolder = androidx.recyclerview.widget.RecyclerView.ViewHolder
