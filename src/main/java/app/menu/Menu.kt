/*
 * Callbacks for opening a submenu, which answer with a Boolean, and for closing menus.
 */
package app.menu

interface MenuModel

interface MenuCallback {
  fun onOpenSubMenu(menu: MenuModel?): Boolean

  fun onCloseMenu(menu: MenuModel?, allMenusAreClosing: Boolean)
}
