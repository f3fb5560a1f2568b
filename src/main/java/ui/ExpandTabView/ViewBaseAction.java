package ui.ExpandTabView;

/** A panel of ExpandTabView: told when its popup closes and opens. */
public interface ViewBaseAction {

	void hide();

	void show();
}
