// Stand-in for Paper's org.bukkit.Statistic.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE }
