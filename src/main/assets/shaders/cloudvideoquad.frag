#extension GL_OES_EGL_image_external : require
precision mediump float;

varying vec2 vCoordinate;
uniform samplerExternalOES uTexture;

void main() {
    vec4 color = texture2D(uTexture, vCoordinate);
    // The video carries no alpha: near-black pixels (the empty cloud scene) get alpha 0, so with blending on the
    // camera background shows through them.
    float alpha = step(0.04, max(color.r, max(color.g, color.b)));
    gl_FragColor = vec4(color.rgb, alpha);
}
