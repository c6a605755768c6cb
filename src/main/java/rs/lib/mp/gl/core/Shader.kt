package rs.lib.mp.gl.core

import app.ui2.ShaderProgram

/**
 * A compiled GL program; the same class as [ShaderProgram].
 */
typealias Shader = ShaderProgram
