// Stand-in for MagicIndicator's IPagerIndicator (tab strip library, not served here): the mark
// under the selected tab, drawn across the whole strip whose titles share its width equally.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerIndicator {
    void onPageSelected(int position, int totalCount);
}
