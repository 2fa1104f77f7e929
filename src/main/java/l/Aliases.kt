package l
typealias m_2 = android.widget.EditText
