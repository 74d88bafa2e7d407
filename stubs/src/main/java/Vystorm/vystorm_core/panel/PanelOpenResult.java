// Stand-in for the Core's Vystorm.vystorm_core.panel.PanelOpenResult: whether Panels.open showed the panel.
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult { NONE, OPENED }
