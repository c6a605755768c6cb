// Rain and snow (app.interpolator.RainSheet, SnowSheet): each drop or flake is a quad falling down the sheet.
// attrib0 position (x, y of the corner), attrib1 uv, attrib2 random phase, attrib3 speed factor,
// attrib4 fall distance, attrib5 alpha. uData is the time of the sheet, uAlpha the sheet alpha.
uniform mat4 uMVMatrix;
uniform float uData;
uniform float uAlpha;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
attribute float attrib5;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vUv = attrib1;
    vAlpha = attrib5 * uAlpha;
    // The particle falls its distance once a cycle and starts over from the top.
    float y = fract(attrib2 + uData * attrib3) * attrib4;
    vec4 p = uMVMatrix * vec4(attrib0.x, attrib0.y + y, 0.0, 1.0);
    gl_Position = vec4(p.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vec4 t = texture2D(tex0, vUv);
    gl_FragColor = vec4(t.rgb, t.a * vAlpha);
}
