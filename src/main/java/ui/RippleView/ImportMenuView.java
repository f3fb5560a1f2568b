package ui.RippleView;

/** A menu view the login screen declares a field of and never creates. */
public class ImportMenuView {
}
