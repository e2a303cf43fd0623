package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's EditBox: one line of text with a filter, a length cap and a responder
 * told of every accepted change. The caret stays at the end, where text is typed.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Ignored when the filter rejects the text; otherwise cut to the max length, and the responder is told. */
    public void setValue(String text) {
        if (filter.test(text)) {
            change(text.length() > maxLength ? text.substring(0, maxLength) : text);
        }
    }

    /** Typing: what fits the max length is added, unless the filter rejects the result. */
    public void insertText(String text) {
        final String typed = value + text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        if (filter.test(typed)) {
            change(typed);
        }
    }

    private void change(String newValue) {
        value = newValue;
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) {
            guiGraphics.drawString(font, value, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        }
    }
}
