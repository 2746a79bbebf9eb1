/*
 * Holds the fixed team-level general menu: each entry has an id, label, description, icon and a
 * Target naming the action or page it leads to. entries() returns the same immutable list every
 * time, in declaration order. These entries are separate from FieldCommandCatalog descriptors even
 * where ids such as eat, sleep, wake and stop_all match.
 */
package com.fendavan.cobblemonfieldsurvival.action;

import java.util.List;

public final class FieldGeneralCommandCatalog {
    /**
     * Three values open command pages rather than running an action directly.
     */
    public enum Target {
        EAT,
        SLEEP,
        WAKE,
        COMBAT_PAGE,
        MOVEMENT_PAGE,
        STOP_ALL,
        ACTIVE_PAGE
    }

    public record Entry(String id, String name, String description, String icon, Target target) {}

    /**
     * List.of makes the list immutable, so callers cannot reorder or change the menu.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("eat", "Eat", "Feed eligible currently fielded Pok\u00e9mon.", "action_eat.png", Target.EAT),
            new Entry("sleep", "Sleep", "Rest eligible currently fielded Pok\u00e9mon.", "rest_by_heat.png", Target.SLEEP),
            new Entry("wake", "Wake Up", "Wake sleeping currently fielded Pok\u00e9mon.", "wake_up.png", Target.WAKE),
            new Entry("combat", "Combat", "Combat actions from the fielded team.", "combat_icon.png", Target.COMBAT_PAGE),
            new Entry("move", "Move", "Movement actions from the fielded team.", "move.png", Target.MOVEMENT_PAGE),
            new Entry("stop_all", "Stop All Actions", "Stop CFS actions for the fielded team.", "stop_task.png", Target.STOP_ALL),
            new Entry("active_skills", "Active Skills", "Executable field actions from the fielded team.", "resources.png", Target.ACTIVE_PAGE)
    );

    private FieldGeneralCommandCatalog() {}
    public static List<Entry> entries() { return ENTRIES; }
}
