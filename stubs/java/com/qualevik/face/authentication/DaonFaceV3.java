// Stand-in marker for the native face engine's recognition module (the real engine can't be had).
// BaseFaceController probes this class by name; its presence turns on OPTION_RECOGNITION, which
// the stand-in DaonFace serves (face position and score in each analysis result).
package com.qualevik.face.authentication;

public final class DaonFaceV3 {
    private DaonFaceV3() {
    }
}
