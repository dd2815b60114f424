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

void main() {
	gl_FragColor = vec4(lit(normal(), texture2D(textureSampler, uv).rgb), 1.0);
}
