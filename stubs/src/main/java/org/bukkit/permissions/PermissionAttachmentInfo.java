// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo.
package org.bukkit.permissions;

public record PermissionAttachmentInfo(String permission, boolean value) {
    public String getPermission() { return permission; }

    public boolean getValue() { return value; }
}
