package framebuffer

import app.ui2.KickListener

/**
 * An offscreen render target (a GL framebuffer with attached textures); the same type as
 * [KickListener].
 */
typealias RenderTarget = KickListener
