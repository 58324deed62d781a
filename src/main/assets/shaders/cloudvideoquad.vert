// Cloud video: a full-screen quad sampling the decoded video texture.
attribute vec4 aPosition;
attribute vec2 aCoordinate;

varying vec2 vCoordinate;

void main() {
    gl_Position = aPosition;
    vCoordinate = aCoordinate;
}
