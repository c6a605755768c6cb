// Animated water waves (yo.lib.gl.effects.water.animated.WaveSheet): attrib0 position, attrib1 uv
// of the first frame, attrib2 start time (ms) of the wave. The wave plays the uFrameCount frames
// of its strip (each uFrameWidth wide in uv) once a period, drifting sideways by
// uWaveShiftXDiameter; uColor tints it.
uniform mat4 uMVMatrix;
uniform float uTime;
uniform float uFrameWidth;
uniform float uFrameCount;
uniform float uPeriodMs;
uniform float uWaveShiftXDiameter;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
varying vec2 vUv;
varying float vAlpha;

void main() {
    float phase = mod(uTime - attrib2, uPeriodMs) / uPeriodMs;
    float frame = floor(phase * uFrameCount);
    vUv = vec2(attrib1.x + frame * uFrameWidth, attrib1.y);
    // Fades in and out over the period.
    vAlpha = sin(phase * 3.14159265);
    vec4 p = uMVMatrix * vec4(attrib0.x + (phase - 0.5) * uWaveShiftXDiameter, attrib0.y, 0.0, 1.0);
    gl_Position = vec4(p.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
uniform vec4 uColor;
varying vec2 vUv;
varying float vAlpha;

void main() {
    vec4 t = texture2D(tex0, vUv);
    gl_FragColor = vec4(t.rgb * uColor.rgb, t.a * uColor.a * vAlpha);
}
