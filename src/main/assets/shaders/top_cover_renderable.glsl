// Top dim of the wallpaper (app.landscape3.TopCoverRenderable): a quad in uColor, darkest at its
// top edge and fading out toward its bottom. uData = (x, y of the top edge in GL window
// coordinates, quad height, unused).
uniform mat4 uMVMatrix;
attribute vec2 attrib0;

void main() {
    vec4 p = uMVMatrix * vec4(attrib0, 0.0, 1.0);
    gl_Position = vec4(p.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    float k = clamp((gl_FragCoord.y - (uData.y - uData.z)) / max(uData.z, 1.0), 0.0, 1.0);
    gl_FragColor = vec4(uColor.rgb, uColor.a * k);
}
