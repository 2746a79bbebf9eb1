// Stand-in for Cobblemon: the client's storage (its party).
package com.cobblemon.mod.common.client.storage;

public class ClientStorageManager {
    private final ClientParty party = new ClientParty();

    public ClientParty getParty() { return party; }
}
