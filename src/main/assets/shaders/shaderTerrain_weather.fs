#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D textureSampler;
uniform sampler2D normalMap;
uniform vec3 lightDirection;
uniform float ambient;
uniform float brightness;
varying vec2 uv;
varying float elevation;

// Normal map: rgb = n * 0.5 + 0.5 with x east, y up, z south.
vec3 normal() {
	return normalize(texture2D(normalMap, uv).rgb * 2.0 - 1.0);
}

vec3 lit(vec3 n, vec3 color) {
	return color * (ambient + brightness * max(dot(n, -normalize(lightDirection)), 0.0));
}

// The light follows the sun: it comes from below the horizon (lightDirection.y > 0) at night, so the map darkens.
void main() {
	float day = clamp(0.5 - 5.0 * lightDirection.y, 0.5, 1.0);
	gl_FragColor = vec4(day * lit(normal(), texture2D(textureSampler, uv).rgb), 1.0);
}
