package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for MineColonies' citizen entity, concrete here; the host gives it its citizen data. */
public class AbstractEntityCitizen extends Mob {
    private ICitizenData citizenData;

    public AbstractEntityCitizen(EntityType<? extends AbstractEntityCitizen> type, Level level) {
        super(type, level);
    }

    /** Null until the host sets it, as for a citizen whose data is not loaded yet. */
    public ICitizenData getCitizenData() {
        return citizenData;
    }

    public void setCitizenData(ICitizenData citizenData) {
        this.citizenData = citizenData;
    }
}
