// Stand-in for Sophisticated Core: a named group of upgrades that share a limit.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

public class UpgradeGroup {
    private final String name;

    public UpgradeGroup(String name) {
        this.name = name;
    }
}
