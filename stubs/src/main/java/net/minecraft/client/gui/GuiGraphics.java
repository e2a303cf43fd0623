package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** Stand-in for Minecraft's GuiGraphics: keeps the text drawn, in order, so a host can read a screen. */
public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();
    private int[] scissor;

    /** Nothing is kept of shapes. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** Text wholly outside the scissor area is not kept, since it would not show. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        final int right = x + font.width(text);
        if (scissor == null || (right > scissor[0] && x < scissor[2] && y + 9 > scissor[1] && y < scissor[3])) {
            drawn.add(text);
        }
        return right;
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        lines.forEach(line -> drawn.add(line.text()));
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissor = new int[] {minX, minY, maxX, maxY};
    }

    public void disableScissor() {
        scissor = null;
    }

    /** Stand-in only: the lines drawn so far, tooltips included. */
    public List<String> drawnText() {
        return List.copyOf(drawn);
    }
}
