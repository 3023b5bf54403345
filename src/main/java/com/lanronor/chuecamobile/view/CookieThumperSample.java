package com.lanronor.chuecamobile.view;

import android.content.Context;

import com.lanronor.chuecamobile.R;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextBuilder;
import su.levenetc.android.textsurface.TextSurface;
import su.levenetc.android.textsurface.contants.Align;

/**
 * The intro of the login screen: the words of the greeting appear one after another in the
 * middle of the surface.
 */
public class CookieThumperSample {

    public static void play(TextSurface textSurface, Context ctx) {
        int color = ctx.getResources().getColor(R.color.accent);
        textSurface.play(word("Bienvenido", 32, color), word("a", 32, color), word("Chueca", 48, color));
    }

    private static Text word(String value, float size, int color) {
        return TextBuilder.create(value).setSize(size).setColor(color).setPosition(Align.SURFACE_CENTER).build();
    }
}
