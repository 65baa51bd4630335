package dli.ui.tab;

/** 
 * Simple helper interface for exposing numerical icon values to a pager-title indicator.
 */
public interface IconPagerAdapter {
    /**
     * @return Total number of pages in pager-title.
     */
    int getCount();

    /**
     * Icon resource shown when the tab is selected.
     *
     * @param index Index of the view/tab.
     * @return Icon resource id for the tab at <code>index</code>.
     */
    int getIconSelectResId(int index);

    /**
     * Icon resource shown when the tab at the given index is not selected.
     */
    int getIconUnSelectResId(int index);
    
    int getTabIndicator();

    int getTextSelect();
}
