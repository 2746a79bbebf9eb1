/*
 * Holds a validated tunnel command. Its compact constructor rejects a bad scope, mode or size, and
 * a decode factory first turns a raw mode name into a TunnelMode.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelMode;
import com.fendavan.cobblemonfieldsurvival.tunnel.TunnelWeightRules;

import java.util.Locale;
import java.util.UUID;

/**
 * Scope is trimmed, with null becoming empty, and only "all", "auto" (in any case) or a parseable
 * UUID is accepted, so an empty scope fails. A null or ORE_MINING mode is refused, and width and
 * height must form a preset known to TunnelWeightRules. decode trims and upper-cases the mode so
 * names match case-insensitively. An unknown name is rethrown as "Unsupported tunnel mode" with
 * the cause kept.
 */
public record TunnelCommandMessage(String scope,TunnelMode mode,int width,int height){public TunnelCommandMessage{scope=scope==null?"":scope.trim();if(!validScope(scope))throw new IllegalArgumentException("Invalid tunnel provider scope");if(mode==null||mode==TunnelMode.ORE_MINING)throw new IllegalArgumentException("Ore Mining uses its dedicated command");if(!TunnelWeightRules.isPreset(width,height))throw new IllegalArgumentException("Unsupported tunnel dimensions");}public static TunnelCommandMessage decode(String scope,String rawMode,int width,int height){TunnelMode mode;try{mode=TunnelMode.valueOf(rawMode==null?"":rawMode.trim().toUpperCase(Locale.ROOT));}catch(final IllegalArgumentException invalid){throw new IllegalArgumentException("Unsupported tunnel mode",invalid);}return new TunnelCommandMessage(scope,mode,width,height);}private static boolean validScope(String value){return"all".equalsIgnoreCase(value)||"auto".equalsIgnoreCase(value)||isUuid(value);}private static boolean isUuid(String value){try{UUID.fromString(value);return true;}catch(IllegalArgumentException ignored){return false;}}}
