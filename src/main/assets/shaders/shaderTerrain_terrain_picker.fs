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
uniform vec2 slopeRange;
uniform vec3 aspectRange;
uniform vec2 elevationRange;

// Blue where slope and aspect (radians; z = 1 selects outside low..high) and elevation (metres) are all in range, white elsewhere.
void main() {
	vec3 n = normal();
	float slope = acos(clamp(n.y, -1.0, 1.0));
	float a = radians(aspect(n));
	bool inAspect = aspectRange.z > 0.5 ? a <= aspectRange.x || a >= aspectRange.y : a >= aspectRange.x && a <= aspectRange.y;
	bool inside = inAspect && slope >= slopeRange.x && slope <= slopeRange.y && elevation >= elevationRange.x && elevation <= elevationRange.y;
	vec3 color = mix(texture2D(textureSampler, uv).rgb, inside ? vec3(0.1, 0.35, 1.0) : vec3(1.0), 0.6);
	gl_FragColor = vec4(lit(n, color), 1.0);
}
