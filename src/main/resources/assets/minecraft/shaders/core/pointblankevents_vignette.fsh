#version 150

uniform vec4 PBEVigScreen;
uniform vec4 PBEVigMeta;
uniform vec4 PBEVigEnvelope;
uniform vec4 PBEVigColor0;

in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float edge = smoothstep(0.3, 0.7, length(gl_FragCoord.xy / PBEVigScreen.xy - 0.5));
    fragColor = vertexColor * vec4(PBEVigColor0.rgb, PBEVigColor0.a * PBEVigEnvelope.x * PBEVigMeta.y * edge);
}
