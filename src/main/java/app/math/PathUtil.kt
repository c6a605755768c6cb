/*
 * Splits path or URL strings into parent, file name, extension and base name. Every method returns
 * null for null input, and the file-name methods drop any query after '?' and accept both '/' and
 * '\\' as separators.
 */
package app.math

object PathUtil {
    @JvmStatic
    fun getExtension(path: String?): String? {
        if (path == null) return null
        val filename = fileName(path)
        if (filename == null) return null
        // Uses the last dot of the file name, so "a/b.tar.gz" gives "gz"; no dot gives null.
        var i = filename.lastIndexOf(".")
        return if (i != -1) {
            filename.substring(i + 1)
        } else null

    }

    @JvmStatic
    fun lastSegment(path: String?): String? {
        if (path == null) return null
        var npath = path
        // Splits only on '/' and keeps any query, unlike fileName.
        var i = npath.lastIndexOf("/")
        if (i != -1) {
            npath = npath.substring(i + 1)
        }
        return npath
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null
        // Look for '?' char
        var npath = path
        var i = npath.indexOf("?")
        if (i != -1) {
            npath = npath.substring(0, i)
        }
        i = Math.max(npath.lastIndexOf("/"), npath.lastIndexOf("\\"))
        // A trailing separator is dropped once before searching, so "a/b/" gives "a"; a path
        // without separators returns null.
        if (i == npath.length - 1) {
            npath = npath.substring(0, i)
            i = Math.max(npath.lastIndexOf("/"), npath.lastIndexOf("\\"))
        }

        if (i != -1) {
            npath = npath.substring(0, i)
            return npath
        }
        return null
    }

    fun fileName(path: String?): String? {
        if (path == null) return null
        var npath = path
        // Look for '?' char
        var i = npath.indexOf("?")
        if (i != -1) {
            npath = npath.substring(0, i)
        }
        // For "dir\\f.txt?x=1" this keeps "f.txt".
        i = npath.lastIndexOf("/").coerceAtLeast(npath.lastIndexOf("\\"))
        if (i != -1) {
            npath = npath.substring(i + 1)
        }
        return npath
    }

    fun getNameWithoutExtension(path: String?): String? {
        if (path == null) return null
        var nname: String? = fileName(path)
        if (nname == null) return null

        // Only the last extension is removed: "a.tar.gz" becomes "a.tar".
        val i = nname.lastIndexOf(".")
        if (i != -1) {
            nname = nname.substring(0, i)
        }
        return nname
    }
}
