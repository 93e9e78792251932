/*
 * Loads a fixed set of nine typefaces from the app's font assets once and hands them out through
 * one shared instance. Callers get it from getInstance, which runs initialize with the given
 * Context on every call. The initialized flag means only the first successful run reads the asset
 * files, and later calls just return the cached objects. Getters read the cached fields, and
 * public setters let any caller replace a typeface after loading.
 */
package com.qualevik.common;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

    /**
     * Set only after all nine assets have loaded. If any createFromAsset call throws, it stays
     * false, and the next initialize starts again from the first file.
     */
    private boolean initialized;

    private Typeface montserratRegularTypeface;
    private Typeface montserratSemiBoldTypeface;
    private Typeface montserratLightTypeface;
    private Typeface sfUiDisplayTypeface;
    private Typeface sfUiDisplayBoldTypeface;
    private Typeface sfUiTextTypeface;

    private Typeface brandonTextRegularTypeface;

    private Typeface gtwalsheimproboldTypeface;
    private Typeface gtwalsheimproregularTypeface;

    /**
     * Created eagerly when the class loads, but its typeface fields stay null until the first
     * getInstance or initialize call supplies a Context for asset access.
     */
    private static final Fonts ourInstance = new Fonts();
    /**
     * Every call passes the Context on to initialize. The first caller pays the asset-loading
     * cost, and later callers only hit the flag check.
     */
    public static Fonts getInstance(Context context) {
        ourInstance.initialize(context);
        return ourInstance;
    }

    /**
     * The private constructor keeps ourInstance as the only instance, so all callers share the
     * same cached typefaces.
     */
    private Fonts() {
    }

    public Typeface getBrandonTextRegularTypeface() {
        return brandonTextRegularTypeface;
    }

    public Typeface getGtwalsheimproboldTypeface() {
        return gtwalsheimproboldTypeface;
    }

    public Typeface getGtwalsheimproregularTypeface() {
        return gtwalsheimproregularTypeface;
    }

    public Typeface getMontserratLightTypeface() {
        return montserratLightTypeface;
    }

    public Typeface getMontserratRegularTypeface() {
        return montserratRegularTypeface;
    }

    public Typeface getMontserratSemiBoldTypeface() {
        return montserratSemiBoldTypeface;
    }

    public Typeface getSfUiDisplayBoldTypeface() {
        return sfUiDisplayBoldTypeface;
    }

    public Typeface getSfUiDisplayTypeface() {
        return sfUiDisplayTypeface;
    }

    public Typeface getSfUiTextTypeface() {
        return sfUiTextTypeface;
    }

    /**
     * Uses the Context only to reach its AssetManager and does not keep it, so any Context of the
     * app works. Files are read from the fonts/ folder of the assets.
     */
    public void initialize(Context context) {

        if (!initialized) {

            setMontserratRegularTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf"));
            setMontserratSemiBoldTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-SemiBold.ttf"));
            setMontserratLightTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));

            setSfUiDisplayTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Regular.ttf"));
            setSfUiDisplayBoldTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sf-ui-display-bold.ttf"));
            setSfUiTextTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sf-ui-text-regular.ttf"));

            // The only OpenType file in the set. createFromAsset reads it the same way as the
            // TrueType files.
            setBrandonTextRegularTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/BrandonText-Regular.otf"));

            setGtwalsheimproboldTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/gtwalsheimprobold.ttf"));
            setGtwalsheimproregularTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/gtwalsheimproregular.ttf"));

            initialized = true;
        }
    }

    /**
     * Setters skip the initialized flag. A value set before the first initialize is overwritten by
     * the loaded font, while a value set afterwards is kept.
     */
    public void setBrandonTextRegularTypeface(Typeface brandonTextRegularTypeface) {
        this.brandonTextRegularTypeface = brandonTextRegularTypeface;
    }

    public void setGtwalsheimproboldTypeface(Typeface gtwalsheimproboldTypeface) {
        this.gtwalsheimproboldTypeface = gtwalsheimproboldTypeface;
    }

    public void setGtwalsheimproregularTypeface(Typeface gtwalsheimproregularTypeface) {
        this.gtwalsheimproregularTypeface = gtwalsheimproregularTypeface;
    }

    public void setMontserratLightTypeface(Typeface montserratLightTypeface) {
        this.montserratLightTypeface = montserratLightTypeface;
    }

    public void setMontserratRegularTypeface(Typeface montserratRegularTypeface) {
        this.montserratRegularTypeface = montserratRegularTypeface;
    }

    public void setMontserratSemiBoldTypeface(Typeface montserratSemiBoldTypeface) {
        this.montserratSemiBoldTypeface = montserratSemiBoldTypeface;
    }

    public void setSfUiDisplayBoldTypeface(Typeface sfUiDisplayBoldTypeface) {
        this.sfUiDisplayBoldTypeface = sfUiDisplayBoldTypeface;
    }

    public void setSfUiDisplayTypeface(Typeface sfUiDisplayTypeface) {
        this.sfUiDisplayTypeface = sfUiDisplayTypeface;
    }

    public void setSfUiTextTypeface(Typeface sfUiTextTypeface) {
        this.sfUiTextTypeface = sfUiTextTypeface;
    }
}
