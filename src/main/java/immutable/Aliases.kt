package immutable
