/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.attribute;

public class AttributeModifier {
    private final double amount;

    public AttributeModifier(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
