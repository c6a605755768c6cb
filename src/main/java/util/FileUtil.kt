package util

object FileUtil {

    /**
     * The text made safe as a file name: characters other than letters, digits, '.', '-' and '_'
     * become '_' ("a/b:c" gives "a_b_c"); a name made of dots only gets a leading '_'.
     */
    @JvmStatic
    fun formatFileName(name: String): String {
        val sb = StringBuilder(name.length)
        for (ch in name) {
            sb.append(if (ch.isLetterOrDigit() || ch == '.' || ch == '-' || ch == '_') ch else '_')
        }
        var s = sb.toString()
        if (s.isEmpty() || s.all { it == '.' }) s = "_$s"
        return s
    }
}
