// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty.
package com.destroystokyo.paper.profile;

import org.jspecify.annotations.Nullable;

/**
 * Allows null name or value, whereas Paper throws.
 */
public record ProfileProperty(String name, String value, @Nullable String signature) {
    public String getName() { return name; }

    public String getValue() { return value; }

    public @Nullable String getSignature() { return signature; }
}
