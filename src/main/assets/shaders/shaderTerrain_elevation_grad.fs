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

// Legend colours (colorbar_*): green, yellow, orange, red, purple for t = 0, 0.25 .. 1.
vec3 ramp(float t) {
	t = clamp(t, 0.0, 1.0) * 4.0;
	vec3 c0 = vec3(0.1, 0.65, 0.2);
	vec3 c1 = vec3(1.0, 0.9, 0.0);
	vec3 c2 = vec3(1.0, 0.5, 0.0);
	vec3 c3 = vec3(0.9, 0.05, 0.05);
	vec3 c4 = vec3(0.45, 0.0, 0.6);
	return t < 1.0 ? mix(c0, c1, t) : t < 2.0 ? mix(c1, c2, t - 1.0) : t < 3.0 ? mix(c2, c3, t - 2.0) : mix(c3, c4, t - 3.0);
}
uniform float minElevation;
uniform float maxElevation;

void main() {
	float t = (elevation - minElevation) / max(maxElevation - minElevation, 1.0);
	gl_FragColor = vec4(lit(normal(), mix(texture2D(textureSampler, uv).rgb, ramp(t), 0.65)), 1.0);
}
