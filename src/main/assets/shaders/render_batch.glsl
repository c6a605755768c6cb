// Sprite batch: attrib0 position (stage pixels), attrib1 uv, attrib2 light (color multiplier),
// attrib3 cover (color offset). Output = texture * light + cover, straight alpha.
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
varying vec2 vUv;
varying vec4 vLight;
varying vec4 vCover;

void main() {
    vUv = attrib1;
    vLight = attrib2;
    vCover = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vUv;
varying vec4 vLight;
varying vec4 vCover;

void main() {
    vec4 t = texture(tex0, vUv);
    vec4 c = t * vLight + vCover;
#ifdef WITH_DISCARD
    // Masks mark the stencil only where they are drawn.
    if (c.a < 0.01) discard;
#endif
    gl_FragColor = c;
}
