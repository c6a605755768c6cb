package app.config2

object ParamsFormatter {
    /** "key=value" lines, sorted by key; "" for no params. */
    @JvmStatic
    fun format(params: Map<String, String?>?): String {
        if (params == null || params.isEmpty()) return ""
        return params.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}=${it.value}" }
    }
}
