// Rainbow arc (app.rainbow.RainbowRenderable): attrib0 = (x, y, edge flag, alpha). The rainbow
// gradient texture runs across the band from the inner edge (0) to the outer edge (1); the arc
// fades out toward its ends through the vertex alpha. uColor tints the pass (a light pass and a
// dark one), its alpha the rainbow's.
uniform mat4 uMVMatrix;
attribute vec4 attrib0;
varying float vEdge;
varying float vAlpha;

void main() {
    vEdge = attrib0.z;
    vAlpha = attrib0.w;
    vec4 p = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
    gl_Position = vec4(p.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
uniform vec4 uColor;
varying float vEdge;
varying float vAlpha;

void main() {
    vec4 t = texture2D(tex0, vec2(vEdge, 0.5));
    gl_FragColor = vec4(t.rgb * uColor.rgb, t.a * uColor.a * vAlpha);
}
