/*
 * Provides shared length-capped UTF-8 string codecs and numeric clamps for the payload records in
 * this package. Each cap is a maximum char count, enforced when encoding and when decoding.
 */
package com.fendavan.cobblemonfieldsurvival.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

final class FieldPayloadCodecs {
    static final StreamCodec<ByteBuf, String> UUID = ByteBufCodecs.stringUtf8(36);
    static final StreamCodec<ByteBuf, String> IDENTIFIER = ByteBufCodecs.stringUtf8(128);
    static final StreamCodec<ByteBuf, String> ENUM_NAME = ByteBufCodecs.stringUtf8(32);
    static final StreamCodec<ByteBuf, String> DISPLAY_NAME = ByteBufCodecs.stringUtf8(128);
    static final StreamCodec<ByteBuf, String> DISPLAY_LINE = ByteBufCodecs.stringUtf8(512);
    static final StreamCodec<ByteBuf, String> PARTY_SNAPSHOT = ByteBufCodecs.stringUtf8(4096);

    private FieldPayloadCodecs() {
    }

    static int duration(int ticks) {
        // 20 * 60 is 1200 ticks, one minute at 20 ticks per second; negatives become 0.
        return Math.max(0, Math.min(ticks, 20 * 60));
    }

    static double finiteNonNegative(double value) {
        // NaN and both infinities map to 0.0, not to a bound, and -2.5 also becomes 0.0.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
