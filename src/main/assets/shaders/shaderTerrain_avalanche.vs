attribute vec3 position;
uniform mat4 viewProjectionMatrix;
uniform mat4 modelMatrix;
uniform float minX;
uniform float maxX;
uniform float minZ;
uniform float maxZ;
varying vec2 uv;
varying float elevation;

// Maps the part's bounds onto its tiles (row 0 at minZ, column 0 at minX); y is the elevation in metres.
void main() {
	uv = vec2((position.x - minX) / (maxX - minX), (position.z - minZ) / (maxZ - minZ));
	elevation = position.y;
	gl_Position = viewProjectionMatrix * modelMatrix * vec4(position, 1.0);
}
