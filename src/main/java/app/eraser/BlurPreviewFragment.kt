package app.eraser

/**
 * The sky-edge (blur) step as the fragment launcher opens it: the blur step with its sliders.
 */
class BlurPreviewFragment : BlurFragment()
