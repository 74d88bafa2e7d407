// Stand-in for the Core's Vystorm.vystorm_core._uiMethods.menu.MenuCategory: sections of the Core's main menu.
package Vystorm.vystorm_core._uiMethods.menu;

public enum MenuCategory { ADMIN, SERVER, PLAYER, TOOLS }
