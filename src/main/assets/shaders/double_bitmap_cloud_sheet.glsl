// Overcast sheet (app.sky.clouds.DoubleBitmapCloudSheet): two layers of the same cloud texture
// moving apart. attrib0 position (xyz), attrib1 uv of layer 0, attrib2 uv of layer 1, attrib3
// cover color (COVER: the haze gradient). The cloud density mixes uBackground toward
// uBackground + uData.
uniform mat4 uMVMatrix;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
attribute vec3 attrib0;
attribute vec2 attrib1;
attribute vec2 attrib2;
attribute vec4 attrib3;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vCover;

void main() {
    // xy: offset, zw: scale of the layer's uv.
    vUv0 = attrib1 * uLayer0.zw + uLayer0.xy;
    vUv1 = attrib2 * uLayer1.zw + uLayer1.xy;
    vCover = attrib3;
    vec4 p = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
    gl_Position = vec4(p.xy, attrib0.z, 1.0);
}
[FS]
precision mediump float;
uniform sampler2D tex0;
uniform vec4 uData;
uniform vec4 uBackground;
varying vec2 vUv0;
varying vec2 vUv1;
varying vec4 vCover;

void main() {
    float d = texture2D(tex0, vUv0).a * texture2D(tex0, vUv1).a;
    vec4 c = uBackground + uData * d;
#ifdef COVER
    c.rgb = mix(c.rgb, vCover.rgb, vCover.a);
#endif
    gl_FragColor = c;
}
