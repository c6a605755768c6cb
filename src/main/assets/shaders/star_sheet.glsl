// Star field (app.effects.StarSprite): attrib0 position, attrib1 uv of the star quad, attrib2 blink
// offset (ms), attrib3 blink period (ms), attrib4 star alpha. Each star fades in and out over its
// period; uAlpha is the sky's night alpha.
uniform mat4 uMVMatrix;
uniform float uTime;
uniform float uBlinkPeriod;
uniform float uAlpha;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vUv = attrib1;
    float phase = mod(uTime + attrib2, attrib3) / attrib3;
    // A short dip of the brightness once a period, uBlinkPeriod long.
    float blink = clamp(abs(phase * attrib3 - uBlinkPeriod * 0.5) / (uBlinkPeriod * 0.5), 0.0, 1.0);
    vAlpha = attrib4 * blink * uAlpha;
    vec4 p = uMVMatrix * vec4(attrib0, 0.0, 1.0);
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
