// Stand-in for the support RenderScript Element: only four 8-bit channels are used.
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
