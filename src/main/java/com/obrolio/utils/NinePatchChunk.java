package com.obrolio.utils;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A compiled nine-patch chunk (the "npTc" data aapt stores in a nine-patch PNG): stretch
 * regions, region colors and content padding.
 */
public class NinePatchChunk {

    public final Rect padding = new Rect();

    public int[] xDivs;

    public int[] yDivs;

    public int[] colors;

    /**
     * Layout: wasDeserialized, numXDivs, numYDivs, numColors (one byte each), xDivs offset, yDivs
     * offset, padding left, right, top, bottom, colors offset (32-bit each), then the divs and
     * colors, all in native byte order.
     */
    public static NinePatchChunk parse(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        NinePatchChunk result = new NinePatchChunk();
        buffer.get();
        result.xDivs = new int[buffer.get()];
        result.yDivs = new int[buffer.get()];
        result.colors = new int[buffer.get()];
        buffer.getInt();
        buffer.getInt();
        result.padding.left = buffer.getInt();
        result.padding.right = buffer.getInt();
        result.padding.top = buffer.getInt();
        result.padding.bottom = buffer.getInt();
        buffer.getInt();
        for (int i = 0; i < result.xDivs.length; i++) {
            result.xDivs[i] = buffer.getInt();
        }
        for (int i = 0; i < result.yDivs.length; i++) {
            result.yDivs[i] = buffer.getInt();
        }
        for (int i = 0; i < result.colors.length; i++) {
            result.colors[i] = buffer.getInt();
        }
        return result;
    }
}
