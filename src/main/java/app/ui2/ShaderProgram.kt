/*
 * Loads one shader asset, splits it into vertex and fragment source at an [FS] marker, inlines
 * #include files, and compiles and links a GL program as soon as the object is constructed.
 * compile(macros) prepends one #define per macro and a GLSL version header chosen by
 * renderer.glesMajorVersion. recompile replaces any earlier program, binds attribute locations
 * attrib0 to attrib7 and points samplers tex0 to tex7 at texture units 0 to 7. Failures are logged
 * and sent to ErrorReporter rather than thrown, and compiled stays false. The set* methods write
 * uniforms of whatever program GL is using, so bind() comes first.
 */
package app.ui2

import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.file.AssetReader
import app.gl.GlWrapper
import rs.lib.mp.pixi.AbstractRenderer

class ShaderProgram(val renderer: AbstractRenderer, val filePath: String, macros: Set<String>) {

    /**
     * True only after recompile linked a program with no compile error; release() and a failed
     * link leave it false.
     */
    var compiled = false
        private set
    /**
     * Replaced by each compile call. Together with filePath it forms the key ShaderProgramCache
     * matches on.
     */
    var macros = macros
        private set
    
    /**
     * GL handle of the linked program, 0 when none exists.
     */
    private var programId = 0
    private val maxAttribs = 8
    private val maxTextures = 8
    private var vertexSource = ""
    private var fragmentSource = ""
    
    init {
        val text = AssetReader.readAsset("assets://" + filePath)
        if (text == null) {
            Log2.info("Can't find shader file: $filePath")
            ErrorReporter.put("fileName", filePath)
            ErrorReporter.report(IllegalStateException("Can't find shader file"))
        } else {
            // The vertex and fragment sources are separated by a [FS] marker
            val parts = text.split("""\[FS]""".toRegex(), 2)
            // Without an [FS] marker nothing is compiled and nothing is reported, so programId
            // stays 0 and compiled stays false.
            if (parts.size == 2) {
                // Includes in both halves are resolved against the directory of this shader file.
                val dir = filePath.substringBeforeLast('/')
                vertexSource = preprocessIncludes(parts[0], dir)
                fragmentSource = preprocessIncludes(parts[1], dir)
                compile(macros)
            }
        }
    }

    /**
     * Space-separated macro names with a trailing space, such as "FOG SHADOW " for two macros;
     * empty for an empty set. It is used in logs and error reports.
     */
    val macrosText: String
        get() {
            var text = ""
            for (macro in macros) text += "$macro "
            return text
        }

    fun bind() {
        GlWrapper.useProgram(programId)
        if (DebugFlags.enabled)
            GlWrapper.checkGlError("Shader.bind()")
    }
    
    fun compile(macros: Set<String>) {
        this.macros = macros
        Log2.debug("Compiling shader $filePath $macrosText")
        // The macro defines go in first and the version line last, because #version has to be the
        // first line of a shader source.
        var defines = ""
        for (macro in macros) defines += """#define $macro
"""
        val vertexSourcePice = defines + vertexSource
        val fragmentSourcePice = defines + fragmentSource
        
        val source = arrayOf(vertexSourcePice, fragmentSourcePice)
        // glesMajorVersion == 3 selects the GLSL ES 3.00 path; any other value builds the same
        // sources as GLSL ES 1.00.
        if (renderer.glesMajorVersion == 3) {
            // GLSL ES 3.00: map the old keywords to the new ones
            source[0] = "#define attribute in\n#define varying out\n" + source[0]
            source[1] = """#define varying in
#define gl_FragColor fragData_0
""" + source[1]
            // For macros {FOG}, the vertex source then starts with #version 300 es, then the
            // attribute and varying defines, then #define FOG, then the file text.
            source[0] = """#version 300 es
""" + source[0]
            source[1] = """#version 300 es
""" + source[1]
        } else {
            // GLSL ES 1.00 has only texture2D, so both texture and textureLod calls are mapped to
            // it.
            source[1] = "#define texture texture2D\n#define textureLod texture2D\n" + source[1]
            source[0] = """#version 100
""" + source[0]
            source[1] = """#version 100
""" + source[1]
        }
        recompile(source[0], source[1])
    }

    /**
     * Compiles one stage and attaches it to programId, which must already exist. The stage is
     * attached even when compilation fails, so linking still runs. Deleting right after attaching
     * only flags the shader, and GL frees it with the program. Returns false on a failed compile.
     */
    private fun compileShader(type: Int, source: String): Boolean {
        var error = false
        val status = IntArray(1)
        val gl = GlWrapper
        val shader = gl.createShader(type)
        gl.shaderSource(shader, source)
        gl.compileShader(shader)
        gl.getShaderiv(shader, gl.compileStatus, status, 0)
        if (status[0] != gl.oneConstant) {
            val error2 = gl.getShaderInfoLog(shader)
            val onText = if (type == gl.vertexShaderType) "Vertex" else "Fragment"
            Log2.info("$onText shader \"$filePath\" compilation failed:")
            Log2.info(error2)
            ErrorReporter.put("fileName", filePath)
            ErrorReporter.put("macros", macrosText)
            ErrorReporter.report(IllegalStateException(error2))
            error = true
        }
        gl.attachShader(programId, shader)
        gl.deleteShader(shader)
        return !error
    }

    /**
     * Replaces the first #include <path> with the file text and repeats, so included files can
     * include others. Their paths are still resolved against dir, the top shader's directory. For
     * a missing file it reports once and returns the text with that directive left in place.
     */
    private fun preprocessIncludes(source: String, dir: String): String {
        var source = source
        var value: String
        while (true) {
            val includeIndex = source.indexOf("#include")
            if (includeIndex == -1) return source
            val index = source.indexOf('<', includeIndex) + 1
            val endIndex = source.indexOf('>', index)
            val filePath = source.substring(index, endIndex)
            value = resolvePath(dir, filePath)
            val text = AssetReader.readAsset("assets://" + value)
            if (text == null) break
            source = source.replaceRange(includeIndex, endIndex + 1, text)
        }
        Log2.info("Preprocessor: Can't find shader file: $value")
        ErrorReporter.put("fileName", value)
        ErrorReporter.report(IllegalStateException("Preprocessor: Can't find shader file"))
        return source
    }

    private fun recompile(vertexSrc: String, fragmentSrc: String) {
        var error = false
        val gl = GlWrapper
        if (DebugFlags.enabled) gl.checkGlError("before Shader.recompile()")
        // Deletes any earlier program first, so the same object can be compiled again with new
        // sources.
        release()
        programId = gl.createProgram()
        if (!compileShader(gl.vertexShaderType, vertexSrc)) error = true
        // Attribute locations only take effect if bound before linkProgram. Vertex attribute i
        // must be named attrib$i in shader code, for i from 0 to 7.
        var i = 0
        while (i < maxAttribs) {
            gl.bindAttribLocation(programId, i, "attrib$i")
            var attribIndex = i + 1
            if (attribIndex >= maxAttribs) break
            i = attribIndex
        }
        if (!compileShader(gl.fragmentShaderType, fragmentSrc)) error = true
        val status = IntArray(1)
        gl.linkProgram(programId)
        gl.getProgramiv(programId, gl.linkStatus, status, 0)
        if (status[0] != gl.oneConstant) {
            // A link failure that follows a compile failure is not reported a second time, since
            // the compile error was already sent.
            if (!error) {
                val errorMsg = gl.getProgramInfoLog(programId)
                Log2.info("Shader $filePath linkage failed:")
                Log2.info(errorMsg)
                ErrorReporter.put("fileName", filePath)
                ErrorReporter.put("macros", macrosText)
                ErrorReporter.report(IllegalStateException(errorMsg))
            }
            gl.deleteProgram(programId)
            programId = 0
            return
        }
        // uniform1i sets values on the program in use, so the program is bound for the sampler
        // loop and unbound afterwards.
        bind()
        var j = 0
        while (j < maxTextures) {
            val location = gl.getUniformLocation(programId, "tex$j")
            // Samplers the shader does not declare give -1 and are skipped.
            if (location >= 0) gl.uniform1i(location, j)
            var index = j + 1
            if (index >= maxTextures) break
            j = index
        }
        gl.useProgram(0)
        compiled = !error
        if (DebugFlags.enabled) gl.checkGlError("Shader.recompile()")
    }

    /**
     * Joins dir and path with one slash, after stripping trailing slashes from dir and leading
     * slashes from path. Each leading "../" drops one directory part: dir "shaders/land" with
     * "../common.glsl" gives "shaders/common.glsl". Once no directory part is left, the result
     * starts with a slash, as in "/common.glsl".
     */
    private fun resolvePath(dir: String, path: String): String {
        var dir = dir
        var k = dir.length - 1
        var c: Char
        // drop trailing slashes of the directory
        while (true) {
            if (k < 0) {
                dir = ""
                break
            }
            c = dir[k]
            if (c != '/') {
                dir = dir.substring(0, k + 1)
                break
            }
            k--
        }
        // drop leading slashes of the path
        var p = path
        var i = 0
        while (true) {
            if (i < path.length) {
                c = path[i]
                if (c != '/') {
                    p = path.substring(i)
                    break
                }
                i++
            } else {
                p = ""
                break
            }
        }
        // each "../" removes the last directory part
        while (p.startsWith("../")) {
            p = p.substring(3)
            k = dir.length - 1
            while (true) {
                if (k < 0) {
                    k = -1
                    break
                }
                c = dir[k]
                if (c == '/') {
                    break
                }
                k--
            }
            if (k != -1) dir = dir.substring(0, k) else dir = ""
        }
        return "$dir/$p"
    }

    /**
     * Leaves programId at 0 and compiled false, so a second call makes no GL call.
     */
    fun release() {
        val id = programId
        if (id != 0) GlWrapper.deleteProgram(id)
        programId = 0
        compiled = false
    }

    fun setFloat(name: String, value: Float) {
        GlWrapper.uniform1f(this.uniformLocation(name), value)
    }

    fun setInt(name: String, value: Int) {
        GlWrapper.uniform1i(this.uniformLocation(name), value)
    }

    /**
     * values holds count 2x2 matrices in column order, uploaded without transposing.
     */
    fun setMatrix(name: String, values: FloatArray, count: Int) {
        GlWrapper.uniformMatrix2fv(uniformLocation(name), count,
            false, values, 0)
    }
    
    /**
     * Uploads count 4x4 matrices from values through uniformMatrix4fv, without transposing.
     */
    fun setMatrix3(name: String, values: FloatArray, count: Int) {
        GlWrapper.uniformMatrix4fv(uniformLocation(name), count,
            false, values, 0)
    }

    fun setVector2(name: String, values: FloatArray, count: Int) {
        GlWrapper.uniform2fv(uniformLocation(name), count,
            values, 0)
    }
    
    fun setVector3(name: String, values: FloatArray, count: Int) {
        GlWrapper.uniform3fv(uniformLocation(name), count,
            values, 0)
    }

    fun setVector4(name: String, values: FloatArray, count: Int) {
        GlWrapper.uniform4fv(uniformLocation(name), count,
            values, 0)
    }

    /**
     * Returns -1 for a name the program lacks. GL ignores uniform calls at -1, so a wrong name
     * only shows in the debug log.
     */
    private fun uniformLocation(name: String): Int {
        val location = GlWrapper.getUniformLocation(programId, name)
        if (DebugFlags.enabled && location < 0)
            Log2.info("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
        return location
    }
}
