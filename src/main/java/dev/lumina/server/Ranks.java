package dev.lumina.server;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;

import org.jspecify.annotations.Nullable;

/** Rangi graczy: nazwa i kolor wysyłane do klienta. */
final class Ranks {

    private Ranks() {}

    static JsonObject json(String name, @Nullable String color) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        if (color != null) o.addProperty("color", color);
        return o;
    }

    /** A colour name (gold → #FFAA00) or six hex digits, with or without '#'; anything else gives null. */
    static @Nullable String color(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        NamedTextColor named = NamedTextColor.NAMES.value(t);
        if (named != null) return named.asHexString().toUpperCase(Locale.ROOT);
        String hex = t.startsWith("#") ? t.substring(1) : t;
        return hex.matches("[0-9a-f]{6}") ? "#" + hex.toUpperCase(Locale.ROOT) : null;
    }
}
