#version 150

uniform sampler2D Sampler0;
uniform vec4 PBEColorA;
uniform vec4 PBEParams;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = vec4(PBEColorA.rgb, texture(Sampler0, texCoord0).a * PBEParams.y) * vertexColor;
}
