// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo.
package org.bukkit.permissions;

public record PermissionAttachmentInfo(String getPermission, boolean getValue) {}
