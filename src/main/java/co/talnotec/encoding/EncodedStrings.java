package co.talnotec.encoding;

/**
 * The two shader texts (SpotSampler's effect shader, LineGraphFilter's line template) are hidden
 * from a reader and are not in this tree: these fields hold no shader text, and nothing decodes.
 */
public final class EncodedStrings {

    public static String primaryString = "";

    public static String secondaryString = "";

    private EncodedStrings() {}
}
