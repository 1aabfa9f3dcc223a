// Stand-in for Paper's org.bukkit.inventory.PlayerInventory.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory(String title) { super(title); }
}
