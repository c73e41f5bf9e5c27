/*
 * Pairs an empty shadow for TabHost, built on ShadowViewGroup, with an empty one for
 * TabHost.TabSpec; neither adds methods.
 */
package jp.co.velmenia.app.rightpj;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric の TabHost の影はタブをTabWidgetの外に置くため、代わりにAndroidのTabHostをそのまま動かします */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
