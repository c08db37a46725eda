/*
 * STAND-IN: the native 3D renderer's application object, which cannot be had here. It only keeps
 * the fonts folder that the app hands it.
 */
package com.calvario.hps.pdf.reader;

public class MobileApp {

    private static String sFontDirectory;

    public static void setFontDirectory(String fontDirectory) {
        sFontDirectory = fontDirectory;
    }
}
