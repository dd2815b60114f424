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
uniform float hazard;
uniform vec2 aspectRange;
uniform vec3 hazardElevation;

// Slopes of 30 degrees and more: red inside the problem's aspect arc (radians, clockwise from x to y, past north when
// x > y) and elevation band, yellow elsewhere. hazardElevation = (tree level in metres, 1 if the problem lies above
// it, 1 if below it). The red is stronger at higher hazard levels.
void main() {
	vec3 n = normal();
	vec3 color = texture2D(textureSampler, uv).rgb;
	if (n.y <= cos(radians(30.0))) {
		float a = radians(aspect(n));
		bool inArc = aspectRange.x <= aspectRange.y ? a >= aspectRange.x && a <= aspectRange.y : a >= aspectRange.x || a <= aspectRange.y;
		bool inBand = elevation >= hazardElevation.x ? hazardElevation.y > 0.5 : hazardElevation.z > 0.5;
		color = inArc && inBand ? mix(color, vec3(0.9, 0.1, 0.1), 0.45 + 0.08 * hazard) : mix(color, vec3(1.0, 0.85, 0.0), 0.6);
	}
	gl_FragColor = vec4(lit(n, color), 1.0);
}
