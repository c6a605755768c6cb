// Photo landscape (yo.lib.gl.stage.landscape.photo.PhotoSprite): attrib0 position, attrib1 uv,
// attrib2 light color (rgb multiplier, alpha). tex0 the photo (its alpha masks the sky), tex1 the
// depth map (WITH_DEPTH: air perspective by distance), tex2 the parallax map (PARALLAX: uv shift
// by depth around the focus).
uniform mat4 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
varying vec2 vUv;
varying vec4 vLight;

void main() {
    vUv = attrib1;
    vLight = attrib2;
    vec4 p = uMVMatrix * vec4(attrib0, 0.0, 1.0);
    gl_Position = vec4(p.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform float nearMeters;
uniform float farMeters;
uniform float horizonStartDepth;
uniform float horizonMeters;
uniform float visibilityK;
uniform vec3 airColor;
uniform vec2 offset;
uniform float focus;
varying vec2 vUv;
varying vec4 vLight;

void main() {
    vec2 uv = vUv;
#ifdef PARALLAX
    float pd = texture2D(tex2, uv).r;
    uv += offset * (pd - focus);
#endif
    vec4 t = texture2D(tex0, uv);
    vec4 c = vec4(t.rgb * vLight.rgb, t.a * vLight.a);
#ifdef WITH_DEPTH
    float d = texture2D(tex1, uv).r;
    // Depth 0..horizonStartDepth runs from near to far meters; beyond it the distance grows to
    // the horizon.
    float km = d < horizonStartDepth
        ? mix(nearMeters, farMeters, d / max(horizonStartDepth, 0.0001))
        : mix(farMeters, horizonMeters, (d - horizonStartDepth) / max(1.0 - horizonStartDepth, 0.0001));
    float air = 1.0 - exp(-visibilityK * km * 1000.0);
    c.rgb = mix(c.rgb, airColor, air);
#endif
    gl_FragColor = c;
}
