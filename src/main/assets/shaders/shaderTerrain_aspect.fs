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

// Aspect in degrees clockwise from north (the direction the slope faces).
float aspect(vec3 n) {
	float a = degrees(atan(n.x, 0.0001 - n.z));
	return a < 0.0 ? a + 360.0 : a;
}

// Legend colours (colorbar_aspect*): the colour wheel from red at north.
vec3 hue(float h) {
	return clamp(abs(mod(h * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
}

// Eight classes centred on N, NE, E, SE, S, SW, W, NW; nearly flat ground stays untinted.
void main() {
	vec3 n = normal();
	vec3 color = texture2D(textureSampler, uv).rgb;
	if (n.y < 0.999) color = mix(color, hue(floor(mod(aspect(n) + 22.5, 360.0) / 45.0) / 8.0), 0.65);
	gl_FragColor = vec4(lit(n, color), 1.0);
}
