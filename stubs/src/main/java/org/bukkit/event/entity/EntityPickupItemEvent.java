/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityPickupItemEvent {
    private final LivingEntity entity;

    public EntityPickupItemEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
