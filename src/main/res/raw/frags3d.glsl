precision highp float;
varying vec2 vTexCoord;
uniform sampler2D sTexture;
uniform int uOutType;      // OutputType: 1 S2D, 2 S3D, 3 SBS
uniform int uInType;       // InputType: 0 none, 1 S2D, 2 SBS, 3 TOB
uniform vec2 uPanelOrigin; // the window's lower left corner on the panel
uniform float uCotB;
uniform float uLineWidth;
uniform float uMove;
uniform int uMoIndex;

void main() {
    vec2 uv = vTexCoord;
    if (uOutType == 3 || uInType < 2) {
        gl_FragColor = texture2D(sTexture, uv);
        return;
    }
    // 0.0 shows the left (or top) view, 1.0 the right (or bottom) one
    float view = 0.0;
    if (uOutType == 2) {
        vec2 p = gl_FragCoord.xy + uPanelOrigin;
        view = step(0.5, fract((p.x + p.y * uCotB + uMove) / uLineWidth));
        if (uMoIndex == 1) {
            view = 1.0 - view;
        }
    }
    if (uInType == 3) {
        uv.y = uv.y * 0.5 + (1.0 - view) * 0.5;
    } else {
        uv.x = uv.x * 0.5 + view * 0.5;
    }
    gl_FragColor = texture2D(sTexture, uv);
}
