/**
 * One soft-key pair: the label and icon code for the left and for the right soft key.
 */
public final class Button {
    public String leftLabel;
    public byte leftIcon;
    public String rightLabel;
    public byte rightIcon;

    public Button(String leftLabel, byte leftIcon, String rightLabel, byte rightIcon) {
        this.leftLabel = leftLabel;
        this.leftIcon = leftIcon;
        this.rightLabel = rightLabel;
        this.rightIcon = rightIcon;
    }
}
