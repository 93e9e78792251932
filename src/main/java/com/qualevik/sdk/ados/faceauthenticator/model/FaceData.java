package com.qualevik.sdk.ados.faceauthenticator.model;

/**
 * The face capture sent to the ADoS server (JSON): the image format and the Base64 image.
 */
public class FaceData {
    public String formatID;
    public String image;
}
