// Stand-in for NeoForge: mod-bus event on which mods register their chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
    public RegisterTicketControllersEvent() {}

    public void register(TicketController controller) {
        TicketController.register(controller);
    }
}
