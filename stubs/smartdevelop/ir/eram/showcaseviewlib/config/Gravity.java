// Stand-in for ShowcaseView (mreram) Gravity (not served here): only the value this app uses.
// center: the message box is centred horizontally on the target view.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum Gravity {
    center
}
