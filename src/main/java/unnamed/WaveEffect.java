/*
 * Draws a vertically flipped copy of an image region one pixel row at a time. Each row's source is
 * shifted by a sine-based offset, which makes the reflection ripple. A static phase, shared by all
 * callers, advances at most once every 150 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 屏幕波纹效果
 */
public final class WaveEffect {
    private static long phase = 0;
    private static long oldTime = 0;

	/** 绘制波纹效果的方法
	 *  @param g  显示的设备接口
	 *  @param image  显示的图片
	 *  @param height  波纹区域的高度
	 *  其余参数同 Graphics.drawRegion：倒映的图片区域 src_x、src_y、width，波纹区域的位置 region_x、region_y、anchor
	 *  */
    public static void drawWave(Graphics g, Image image, boolean bShowOnly,
                                int speed, int src_x, int src_y,
                                int width, int height,
                                int region_x, int region_y, int anchor) {
        if (height < 0 || src_x + width > image.getWidth()
                || src_y + height > image.getHeight())
            throw new IllegalArgumentException();

        // The ripple size is one eighth of the region height.
        final long amplitude = height >> 3;
        if (System.currentTimeMillis() - oldTime > 150) {
            phase++;
            oldTime = System.currentTimeMillis();
        }

        int max = height;
        for (int y = 0; y < max; ++y) {
            int r = (int) (amplitude * (y + 20) * MathUtil.sin(amplitude * (max - y) / (y + 1) + phase << 20) / max * 5 / 10 >> 20);
            // Offsets are clamped so the source row stays inside the region, between src_y and
            // src_y + height - 1.
            if (y + r < 0) r = -y;
            else if (y + r >= max) r = max - y - 1;
            // Destination row y takes source row height - 1 - y - r, so the top row shows the
            // bottom of the region.
            g.drawRegion(image, src_x, src_y + height - 1 - y - r, width, 1, 0, region_x, region_y + y, anchor);
        }
    }
}
