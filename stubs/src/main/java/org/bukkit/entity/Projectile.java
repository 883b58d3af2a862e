// Stand-in for Bukkit's Projectile: an arrow and whoever shot it.
package org.bukkit.entity;

public class Projectile {
    private final Object shooter;

    public Projectile(Object shooter) {
        this.shooter = shooter;
    }

    public Object getShooter() {
        return shooter;
    }
}
