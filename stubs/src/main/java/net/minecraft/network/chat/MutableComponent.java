// Stand-in for Minecraft, which no registry here serves: only what the mod and the stand-in server call.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;
    private final Style style;

    MutableComponent(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public MutableComponent withStyle(Style style) {
        return new MutableComponent(text, style);
    }

    @Override
    public String getString() { return text; }

    /** As the console shows it: formatting codes dropped, a click event written after the text. */
    @Override
    public String toString() {
        ClickEvent click = style.getClickEvent();
        String shown = text.replaceAll("§.", "");
        return click == null ? shown : shown + " [" + click.getAction() + ": " + click.getValue() + "]";
    }
}
