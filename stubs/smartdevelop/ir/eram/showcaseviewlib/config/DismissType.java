// Stand-in for ShowcaseView (mreram) DismissType (not served here): only the value this app uses.
// outside: the guide closes when the user touches outside its message box.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    outside
}
